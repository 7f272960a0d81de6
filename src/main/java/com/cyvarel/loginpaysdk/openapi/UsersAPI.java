/*
 * Fetches the user's info for an open id and access token fixed at construction. getUserInfo posts
 * open_id, a millisecond timestamp and access_token to /userInfo. The reply goes through
 * EnvelopeListener, so a server error envelope arrives as onException, not onComplete.
 */
package com.cyvarel.loginpaysdk.openapi;

import android.content.Context;

import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.net.AsyncPicoRunner;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;

/**
 * The user's info for the given tokens.
 */
public class UsersAPI {
    private final Context mContext;
    private final String mOpenId;
    private final String mAccessToken;

    public UsersAPI(Context context, String openId, String accessToken) {
        mContext = context;
        mOpenId = openId;
        mAccessToken = accessToken;
    }

    /**
     * The same /userInfo request that Login.getUserInfo makes; a refused token reaches onException.
     */
    public void getUserInfo(RequestListener listener) {
        // The empty app key appears only in toString; it is not sent.
        PicoParameters params = new PicoParameters("");
        params.put("open_id", mOpenId);
        params.put("timestamp", System.currentTimeMillis());
        params.put("access_token", mAccessToken);
        new AsyncPicoRunner(mContext).requestAsync(ApiEndpoints.BASE_URL + "/userInfo", params, "POST",
                new EnvelopeListener(listener));
    }
}
