package com.cyvarel.loginpaysdk.utils;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Server addresses that the device's settings give.
 */
public class UrlResolver {

    /**
     * The address in the global setting "appName_suffix_url", e.g. "paymentsdk_pay_url"; "" when
     * it is unset.
     */
    public static String resolve(String appName, String suffix, ContentResolver resolver) {
        // Surrounding whitespace is trimmed, so a blank setting also yields an empty string.
        String url = Settings.Global.getString(resolver, appName + "_" + suffix + "_url");
        return url == null ? "" : url.trim();
    }
}
