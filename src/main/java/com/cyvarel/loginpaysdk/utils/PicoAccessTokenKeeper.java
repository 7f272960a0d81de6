package com.cyvarel.loginpaysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvarel.loginpaysdk.auth.AccessInfo;

/**
 * Keeps the login's tokens, the time they were issued and the time of the last refresh.
 */
public class PicoAccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_cyvarel_loginpaysdk_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_OPEN_ID = "open_id";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_ACCESS_TIME = "access_time";
    private static final String KEY_REFRESH_TIME = "refresh_time";
    /**
     * A refresh token is good for 10 days after it was saved.
     */
    public static final long REFRESH_TOKEN_LIFETIME_MS = 864000000L;

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void writeAccessToken(Context context, AccessInfo accessInfo) {
        // The refresh time is kept apart and is not touched here. apply writes to disk in the
        // background, and reads in this process see the new values at once.
        preferences(context).edit()
                .putString(KEY_ACCESS_TOKEN, accessInfo.getAccessToken())
                .putString(KEY_OPEN_ID, accessInfo.getOpenId())
                .putString(KEY_REFRESH_TOKEN, accessInfo.getRefreshToken())
                .putLong(KEY_EXPIRES_IN, accessInfo.getExpiresTime())
                .putLong(KEY_ACCESS_TIME, accessInfo.getAccessTIme())
                .apply();
    }

    /**
     * Never null: without a stored login the AccessInfo holds no session.
     */
    public static AccessInfo readAccessToken(Context context) {
        SharedPreferences preferences = preferences(context);
        // Missing keys give "" and 0, so with no stored login the access token reads as expired.
        return new AccessInfo(preferences.getString(KEY_ACCESS_TOKEN, ""),
                preferences.getString(KEY_OPEN_ID, ""),
                preferences.getString(KEY_REFRESH_TOKEN, ""),
                preferences.getLong(KEY_EXPIRES_IN, 0),
                preferences.getLong(KEY_ACCESS_TIME, 0));
    }

    public static void clear(Context context) {
        // This also removes the refresh time, so both expiry checks report true afterwards.
        preferences(context).edit().clear().apply();
    }

    public static void saveRefreshTokenTime(Context context) {
        preferences(context).edit().putLong(KEY_REFRESH_TIME, System.currentTimeMillis()).apply();
    }

    public static long getRefreshTokenTime(Context context) {
        return preferences(context).getLong(KEY_REFRESH_TIME, 0);
    }

    /**
     * True once the access token's expires_in has passed since it was issued.
     */
    public static boolean isOverTime4AccessToken(Context context) {
        AccessInfo accessInfo = readAccessToken(context);
        // expires_in is in seconds and the access time in milliseconds. For example, expires_in
        // 7200 issued at T expires after T + 7,200,000 ms.
        return System.currentTimeMillis() - accessInfo.getAccessTIme() > accessInfo.getExpiresTime() * 1000;
    }

    /**
     * True once 10 days have passed since the refresh token was saved.
     */
    public static boolean isOverTime4RefreshToken(Context context) {
        // A missing refresh time reads as 0, which counts as expired.
        return System.currentTimeMillis() - getRefreshTokenTime(context) > REFRESH_TOKEN_LIFETIME_MS;
    }
}
