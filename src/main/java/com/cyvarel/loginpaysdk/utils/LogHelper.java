package com.cyvarel.loginpaysdk.utils;

import android.util.Log;

/**
 * Logging of the payment models.
 */
public class LogHelper {

    /**
     * Writes at debug level only, with tag and message passed through.
     */
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
