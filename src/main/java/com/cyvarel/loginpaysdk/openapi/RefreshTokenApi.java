package com.cyvarel.loginpaysdk.openapi;

import android.content.Context;

import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.net.AsyncPicoRunner;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;

/**
 * Asks the sign-in server for new tokens for a refresh token.
 */
public class RefreshTokenApi {
    private final Context mContext;

    private RefreshTokenApi(Context context) {
        mContext = context;
    }

    public static RefreshTokenApi create(Context context) {
        return new RefreshTokenApi(context);
    }

    /**
     * The reply comes in the same envelope as a login's; a refused refresh token reaches
     * onException.
     */
    public void refreshToken(String appId, String refreshToken, RequestListener listener) {
        // The app id serves both as the key PicoParameters keeps and as the app_id field that is
        // sent.
        PicoParameters params = new PicoParameters(appId);
        params.put("app_id", appId);
        params.put("grant_type", "refresh_token");
        params.put("refresh_token", refreshToken);
        // The timestamp is in milliseconds since the epoch, unlike the payment calls, which use
        // Utility.getDate().
        params.put("timestamp", System.currentTimeMillis());
        new AsyncPicoRunner(mContext).requestAsync(ApiEndpoints.BASE_URL + "/accesstoken", params, "POST",
                new EnvelopeListener(listener));
    }
}
