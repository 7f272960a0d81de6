package com.cyvarel.loginpaysdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests set up on the Robolectric device and how they wait for replies.
 */
public final class TestDevice {

    private TestDevice() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets the game's manifest meta-data; a null value removes the key.
     */
    public static void setMetaData(String key, String value) {
        // Writes into the package info the shadow PackageManager returns, which is where
        // Utility.getAppKey reads meta-data.
        Application app = app();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // A package with no meta-data has a null Bundle; one is created so the first key has
        // somewhere to go.
        if (metaData == null) {
            metaData = new Bundle();
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData = metaData;
        }
        if (value == null) {
            metaData.remove(key);
        } else {
            metaData.putString(key, value);
        }
    }

    /**
     * Idles the main looper, where replies arrive, until the condition holds; fails after 10 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for a reply");
            }
            // Replies are posted to the main looper, so it is idled on every pass or the condition
            // would never change.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting without failing the test.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Waits for the next Unity message to the given method and takes it off the list; its JSON.
     */
    public static String nextUnityMessage(String method) {
        // Example: "PicoPayment.LoginCallback {\"cancel\":\"cancel\"}" gives {"cancel":"cancel"}.
        String prefix = "PicoPayment." + method + " ";
        List<String> found = new ArrayList<>();
        waitFor(() -> {
            // The list is locked while it is scanned and changed.
            synchronized (UnityPlayer.MESSAGES) {
                for (String line : UnityPlayer.MESSAGES) {
                    if (line.startsWith(prefix)) {
                        // Removing mid-loop is allowed only because the loop returns at once.
                        UnityPlayer.MESSAGES.remove(line);
                        found.add(line.substring(prefix.length()));
                        return true;
                    }
                }
                return false;
            }
        });
        return found.get(0);
    }
}
