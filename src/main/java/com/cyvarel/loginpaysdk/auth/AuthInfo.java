/*
 * Holds the game's app id, app key, scope and redirect url, read once from manifest meta-data at
 * construction; nothing re-reads or changes them later.
 */
package com.cyvarel.loginpaysdk.auth;

import android.content.Context;

import com.cyvarel.loginpaysdk.utils.Utility;

/**
 * The game's login settings, read from its manifest meta-data.
 */
public class AuthInfo {
    private final String mAppId;
    private final String mAppKey;
    private final String mScope;
    private final String mRedirectUrl;

    public AuthInfo(Context context) {
        // The keys match the meta-data names the game declares, such as pico_app_id, so a renamed
        // key here comes back without a value.
        mAppId = Utility.getAppKey(context, "pico_app_id");
        mAppKey = Utility.getAppKey(context, "pico_app_key");
        mScope = Utility.getAppKey(context, "pico_scope");
        mRedirectUrl = Utility.getAppKey(context, "pico_redirectUrl");
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppKey() {
        return mAppKey;
    }

    public String getScope() {
        return mScope;
    }

    public String getRedirectUrl() {
        return mRedirectUrl;
    }
}
