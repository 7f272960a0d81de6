package com.cyvarel.loginpaysdk.utils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyvarel.loginpaysdk.utils.UserCenterRegistry.UserCenterInfo;

/**
 * Tells the genuine user center, which comes with the headset's system and so is signed with
 * the platform's certificate, from an app that only takes its name.
 */
public class SignatureChecker {
    private static final String TAG = "SignatureChecker";
    private static final String PLATFORM_PACKAGE = "android";

    /**
     * True when the activity that the intent starts belongs to an app signed as the platform.
     */
    public static boolean verifyAppSignature(Activity activity, Intent intent) {
        // resolveActivity is null when no activity handles the intent, and that fails the check.
        ComponentName component = intent.resolveActivity(activity.getPackageManager());
        return component != null && isPlatformSigned(activity, component.getPackageName());
    }

    /**
     * True when a login result came back while the user center is installed and signed as the
     * platform.
     */
    public static boolean verifyAuthorizeResult(Activity activity, UserCenterInfo userCenterInfo, Intent data) {
        // Only the presence of data is checked; its contents are not read here.
        return data != null && userCenterInfo != null && userCenterInfo.isInstalled()
                && isPlatformSigned(activity, userCenterInfo.getPackageName());
    }

    private static boolean isPlatformSigned(Activity activity, String packageName) {
        // "android" is the framework package. Any other result, including an unknown package,
        // returns false.
        int result = activity.getPackageManager().checkSignatures(PLATFORM_PACKAGE, packageName);
        DebugLog.info(TAG, packageName + " signature check: " + result);
        return result == PackageManager.SIGNATURE_MATCH;
    }
}
