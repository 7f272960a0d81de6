/*
 * Thin wrappers over android.util.Log: log and debug write at debug level, info at info level.
 */
package com.cyvarel.loginpaysdk.utils;

import android.util.Log;

/**
 * Logging of the login and payment flows.
 */
public class DebugLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
