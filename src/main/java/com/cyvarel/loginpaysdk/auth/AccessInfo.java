package com.cyvarel.loginpaysdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

import com.cyvarel.loginpaysdk.auth.sso.Login;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tokens of a login: access token, open id, refresh token, lifetime in seconds and the time
 * they were issued, in milliseconds.
 */
public class AccessInfo {
    /**
     * All fields are final, so an instance never changes after it is built.
     */
    private final String mAccessToken;
    private final String mOpenId;
    private final String mRefreshToken;
    private final long mExpiresTime;
    private final long mAccessTime;

    public AccessInfo(String accessToken, String openId, String refreshToken, long expiresTime, long accessTime) {
        // Null tokens become empty strings, so the getters and isSessionValid never see null.
        mAccessToken = accessToken == null ? "" : accessToken;
        mOpenId = openId == null ? "" : openId;
        mRefreshToken = refreshToken == null ? "" : refreshToken;
        mExpiresTime = expiresTime;
        mAccessTime = accessTime;
    }

    /**
     * Reads the fields that Login.decodeJson fills; they count as issued now.
     */
    public static AccessInfo parseAccessToken(Bundle values) {
        // A missing or non-numeric expires_in becomes 0 through parseSeconds, and the issue time
        // is this device's clock at parsing.
        return new AccessInfo(values.getString("access_token"), values.getString("open_id"),
                values.getString("refresh_token"), parseSeconds(values.getString("expires_in")),
                System.currentTimeMillis());
    }

    /**
     * Reads a server reply in the envelope that Login.decodeJson decodes.
     */
    public static AccessInfo parseAccessToken(String response) {
        return parseAccessToken(Login.decodeJson(response));
    }

    /**
     * Reads the flat JSON that Unity got in LoginCallback, or gives null when it is not JSON.
     */
    public static AccessInfo parseAccessTokenForUnity(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // optString gives an empty string for a missing key, so absent fields become empty and
            // a missing expires_in becomes 0.
            JSONObject object = new JSONObject(json);
            return new AccessInfo(object.optString("access_token"), object.optString("open_id"),
                    object.optString("refresh_token"), parseSeconds(object.optString("expires_in")),
                    System.currentTimeMillis());
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Surrounding spaces are allowed: " 7200 " gives 7200. Null throws NullPointerException and
     * "abc" throws NumberFormatException; both are caught and give 0.
     */
    private static long parseSeconds(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public long getExpiresTime() {
        return mExpiresTime;
    }

    public long getAccessTIme() {
        return mAccessTime;
    }

    /**
     * A session is there while it holds an access token; whether it is still fresh is told by
     * PicoAccessTokenKeeper.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mAccessToken);
    }
}
