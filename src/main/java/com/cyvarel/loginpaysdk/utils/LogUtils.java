/*
 * Thin static wrappers that pass a tag and message straight to android.util.Log at debug, info or
 * warning level.
 */
package com.cyvarel.loginpaysdk.utils;

import android.util.Log;

/**
 * Logging at debug, info and warning level.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
