package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import java.util.Locale;

/**
 * Which of the DisplayManager's displays is the headset's VR display and which the phone (2D)
 * display. The VR display is the one whose name holds "vr"; the phone display is the first other
 * one. Where a display is missing, the default display stands in.
 */
public class DisplayUtils {

    public static int getVrDisplayId(Context context) {
        // When several displays match, the first VR-named one in DisplayManager order wins.
        for (Display display : getDisplays(context)) {
            if (isVrDisplay(display)) {
                return display.getDisplayId();
            }
        }
        return Display.DEFAULT_DISPLAY;
    }

    public static int getPhoneDisplayId(Context context) {
        for (Display display : getDisplays(context)) {
            if (!isVrDisplay(display)) {
                return display.getDisplayId();
            }
        }
        // With no displays, both getters return DEFAULT_DISPLAY, so the two ids can be equal.
        return Display.DEFAULT_DISPLAY;
    }

    private static Display[] getDisplays(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        return displayManager == null ? new Display[0] : displayManager.getDisplays();
    }

    private static boolean isVrDisplay(Display display) {
        String name = display.getName();
        // The match is case-insensitive and anywhere in the name. Locale.US keeps lower-casing the
        // same on every device locale.
        return name != null && name.toLowerCase(Locale.US).contains("vr");
    }
}
