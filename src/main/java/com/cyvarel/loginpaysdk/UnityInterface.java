/*
 * Gives a Unity game the login, user-info, token-refresh and payment bridge as a plain object that
 * works through an activity Unity hands in with init. Because the class is not an activity, a
 * login result reaches the SDK only when Unity passes it back as a JSON string to authCallback.
 * That method rebuilds an Intent from the string and forwards it to the Login handler created by
 * the most recent auth call. Answers go to the PicoPayment object through
 * UnityPlayer.UnitySendMessage, on LoginCallback, UserInfoCallback or QueryOrPayCallback. init has
 * to come before the auth, user-info, refresh and pay calls, since they all pass the stored
 * activity on, and authCallback does nothing until an auth method has run.
 */
package com.cyvarel.loginpaysdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.auth.AuthInfo;
import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.openapi.RefreshTokenApi;
import com.cyvarel.loginpaysdk.openapi.UsersAPI;
import com.cyvarel.loginpaysdk.pay.PaySdkCallBack;
import com.cyvarel.loginpaysdk.pay.PicoPay;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.utils.DebugLog;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It cannot override onActivityResult, so login results come in only through authCallback.
 */
public class UnityInterface {

    /**
     * Set by init and null before it, then handed to AuthInfo, Login, UsersAPI, RefreshTokenApi
     * and PicoPay.
     */
    private Activity mUnityPlayerActivity;

    private AuthInfo mAuthInfo;
    /**
     * Created by initAuthConfig, and while it is null authCallback ignores incoming data.
     */
    private Login mSSoHandler;
    private AuthListener mAuthListener;
    private PayCallback mMyPaySdkCallBack;

    public void init(Activity unityActivity) {
        mUnityPlayerActivity = unityActivity;
    }

    public void authCallback(String activityData) {
        // the data holds the user token, so only its presence is logged
        DebugLog.log("UnityInterface", "activityForResultData empty : " + TextUtils.isEmpty(activityData));
        // Returns with no effect before the first auth call or on empty data, so a result sent too
        // early is dropped rather than kept for later.
        if (mSSoHandler == null || TextUtils.isEmpty(activityData)) {
            return;
        }
        Intent intentData = parseActivityJsonData(activityData);
        DebugLog.log("UnityInterface", "Intent data : " + intentData.toString());
        // requestCode and resultCode fall back to 0 when the extras are absent, which is the case
        // after a parse failure. The same rebuilt Intent is passed on as the result data.
        mSSoHandler.authorizeCallBack(intentData.getIntExtra("requestCode", 0), intentData.getIntExtra("resultCode", 0), intentData);
    }

    /**
     * Rebuilds an activity-result Intent from Unity's JSON. For example,
     * {"requestCode":5,"resultCode":-1,"user_token":"t"} gives extras requestCode 5, resultCode
     * -1, user_token "t" and scope "", with no error keys.
     */
    private Intent parseActivityJsonData(String data) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(data);
            // optInt and optString do not throw on a missing key and return 0 or "" instead, so a
            // partial object still yields an Intent with every base key.
            intent.putExtra("requestCode", jsonObject.optInt("requestCode"));
            intent.putExtra("resultCode", jsonObject.optInt("resultCode"));

            bundle.putString("user_token", jsonObject.optString("user_token"));
            bundle.putString("scope", jsonObject.optString("scope"));

            String errorMsg = jsonObject.optString("error");
            String errorType = jsonObject.optString("error_type");
            String errorStr = jsonObject.optString("error_description");

            // Each of the three error extras is added only when it is non-empty, so the Intent
            // lacks it entirely rather than carrying an empty string.
            if (!TextUtils.isEmpty(errorMsg)) {
                intent.putExtra("error", errorMsg);
            }
            if (!TextUtils.isEmpty(errorType)) {
                intent.putExtra("error_type", errorType);
            }
            if (!TextUtils.isEmpty(errorStr)) {
                intent.putExtra("error_description", errorStr);
            }

            // putExtras copies the bundle's user_token and scope into the Intent beside the codes
            // and any error extras already put.
            intent.putExtras(bundle);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return intent;
    }


    /**
     * Builds a new AuthInfo and Login from the stored activity on every call, so init must have
     * run first. authCallback always reaches the newest handler.
     */
    public void initAuthConfig() {
        mAuthInfo = new AuthInfo(mUnityPlayerActivity);
        mSSoHandler = new Login(mUnityPlayerActivity, mAuthInfo);
    }


    public void authSSO() {
        initAuthConfig();

        // AuthListener keeps no state, so one instance made on first use serves all three auth
        // entry points.
        if (mAuthListener == null) {
            mAuthListener = new AuthListener();
        }
        // authSSO, authWeb and authAll differ only in this call. The result arrives later through
        // authCallback, not through this method.
        mSSoHandler.authorizeClientSso(mAuthListener);
    }


    public void authWeb() {
        initAuthConfig();

        if (mAuthListener == null) {
            mAuthListener = new AuthListener();
        }
        mSSoHandler.authorizeWeb(mAuthListener);
    }


    public void authAll() {
        initAuthConfig();

        if (mAuthListener == null) {
            mAuthListener = new AuthListener();
        }
        mSSoHandler.authorize(mAuthListener);
    }

    /**
     * Turns each login outcome into one message on Unity's LoginCallback method. Success carries
     * access_token, open_id, refresh_token and expires_in, a failure carries exception, and a
     * cancel carries cancel.
     */
    public class AuthListener implements LoginCallback {

        @Override
        public void onComplete(Bundle values) {
            // only the keys are logged, the values hold the tokens
            DebugLog.log("UnityInterface-AuthListener", values.keySet().toString());

            // A JSONException from any put is printed and skipped, so the message is still sent
            // holding whichever keys were added before it.
            AccessInfo accessInfo = AccessInfo.parseAccessToken(values);
            JSONObject unityMessage = new JSONObject();
            try {
                unityMessage.put("access_token", accessInfo.getAccessToken());
                unityMessage.put("open_id", accessInfo.getOpenId());
                unityMessage.put("refresh_token", accessInfo.getRefreshToken());
                unityMessage.put("expires_in", accessInfo.getExpiresTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Calls the LoginCallback method of the PicoPayment game object with the JSON text as
            // its one string argument.
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", unityMessage.toString());
        }

        @Override
        public void onPicoException(PicoException e) {
            DebugLog.log("UnityInterface", "Exception:" + e.getMessage());
            JSONObject unityMessage = new JSONObject();
            try {
                // Because put removes a key whose value is null, an exception without a message
                // arrives in Unity as {}.
                unityMessage.put("exception", e.getMessage());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            // send to unity
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", unityMessage.toString());
        }

        @Override
        public void onCancel() {
            DebugLog.log("UnityInterface", "onCancel");
            JSONObject unityMessage = new JSONObject();
            try {
                unityMessage.put("cancel", "cancel");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            // send to unity
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", unityMessage.toString());
        }
    }

    /**
     * Replies on UserInfoCallback in every branch. An unparsable token JSON gives
     * "accessTokenInfoJson is exception", and a token missing open id or access token gives "user
     * is not login". Only a token with both starts the network request.
     */
    public void getUserAPI(String accessTokenJson) {
        AccessInfo mAccessTokenInfo = AccessInfo.parseAccessTokenForUnity(accessTokenJson);
        if (mAccessTokenInfo != null) {
            // isEmpty is true for both null and "", so either missing value routes to the
            // not-logged-in reply.
            if (!TextUtils.isEmpty(mAccessTokenInfo.getOpenId()) && !TextUtils.isEmpty(mAccessTokenInfo.getAccessToken())) {
                UsersAPI mUsersAPI = new UsersAPI(mUnityPlayerActivity, mAccessTokenInfo.getOpenId(),
                        mAccessTokenInfo.getAccessToken());
                mUsersAPI.getUserInfo(new UserInfoCallback());
            } else {
                DebugLog.log("UnityInterface", "Exception: OpenId and AccessToken is null or empty");
                JSONObject unityMessage = new JSONObject();
                try {
                    unityMessage.put("exception", "user is not login");
                } catch (JSONException e2) {
                    e2.printStackTrace();
                }

                // send to unity
                UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", unityMessage.toString());
            }
        } else {
            DebugLog.log("UnityInterface", "Exception: accessTokenInfoJson is null or empty");
            JSONObject unityMessage = new JSONObject();
            try {
                unityMessage.put("exception", "accessTokenInfoJson is exception");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            // send to unity
            UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", unityMessage.toString());
        }
    }

    /**
     * refresh token 刷新access token
     */
    public void refreshTokeAPI(String appId, String accessTokenJson) {
        AccessInfo mAccessTokenInfo = AccessInfo.parseAccessTokenForUnity(accessTokenJson);
        if (mAccessTokenInfo == null) {
            // answered on "LoginCallback" as getUserAPI answers the same input
            new RefreshTokenCallback().onException(new PicoException("accessTokenInfoJson is exception"));
            return;
        }
        // Only the refresh token from the parsed JSON is used, together with the appId exactly as
        // Unity passed it.
        RefreshTokenApi mRefreshTokenApi = RefreshTokenApi.create(mUnityPlayerActivity);
        mRefreshTokenApi.refreshToken(appId, mAccessTokenInfo.getRefreshToken(), new RefreshTokenCallback());
    }

    /**
     * Hands the user-info response to Unity on UserInfoCallback, and errors use the same
     * {"exception": message} form as the early checks in getUserAPI.
     */
    public class UserInfoCallback implements RequestListener {

        @Override
        public void onComplete(String response) {
            // Invalid JSON reaches Unity as an exception.
            try {
                // Anything other than a JSON object at the top level, such as an array, throws
                // here. Unity gets the text as JSONObject re-serializes it rather than the raw
                // response.
                JSONObject jsonUser = new JSONObject(response);

                // send to unity
                UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", jsonUser.toString());
                DebugLog.debug("UnityInterface", jsonUser.toString());

            } catch (JSONException e) {
                e.printStackTrace();
                onException(new PicoException(e.getMessage()));
            }

        }

        @Override
        public void onException(PicoException e) {
            DebugLog.log("UnityInterface", "Exception:" + e.getMessage());
            JSONObject unityMessage = new JSONObject();
            try {
                unityMessage.put("exception", e.getMessage());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            // send to unity
            UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", unityMessage.toString());
        }
    }

    /**
     * Parses the refresh response with the String overload of parseAccessToken and reports on
     * LoginCallback with the same four fields as a login, so a refreshed token reaches Unity like
     * a new one.
     */
    public class RefreshTokenCallback implements RequestListener {

        @Override
        public void onComplete(String response) {
            AccessInfo accessInfo = AccessInfo.parseAccessToken(response);

            JSONObject unityMessage = new JSONObject();
            try {
                unityMessage.put("access_token", accessInfo.getAccessToken());
                unityMessage.put("open_id", accessInfo.getOpenId());
                unityMessage.put("refresh_token", accessInfo.getRefreshToken());
                unityMessage.put("expires_in", accessInfo.getExpiresTime());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", unityMessage.toString());
        }

        @Override
        public void onException(PicoException e) {
            DebugLog.log("UnityInterface", "Exception:" + e.getMessage());
            JSONObject unityMessage = new JSONObject();
            try {
                unityMessage.put("exception", e.getMessage());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            // send to unity
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", unityMessage.toString());
        }
    }

    /**
     * Both payment outcomes end in paySendMessage. A failure is sent with the literal code
     * "exception", giving e.g. {"code":"exception","msg":"..."}.
     */
    public class PayCallback implements PaySdkCallBack {
        @Override
        public void callback(String code, String msg) {
            paySendMessage(code, msg);
        }

        @Override
        public void exceptionCallBack(String msg) {
            paySendMessage("exception", msg);
        }
    }

    /**
     * The callback object is made once and reused, and it is registered on what
     * PicoPay.getInstance returns for the stored activity after setAutoPay(true).
     */
    public void initPay() {
        if (mMyPaySdkCallBack == null) {
            mMyPaySdkCallBack = new PayCallback();
        }

        PicoPay.getInstance(mUnityPlayerActivity).setAutoPay(true).setCallBackUnity(mMyPaySdkCallBack);
    }

    public void getBalance(String accessToken, String openId, String feeType, int totalFee) {
        PicoPay.getInstance(mUnityPlayerActivity).getBalance(accessToken, openId, feeType, totalFee);
    }

    public void pay(String accessToken, String openId, String payOrder) {
        // The order string from Unity is parsed into a PayOrder first. pay then sends it through
        // paySingle with PAYTYPE_ALL, while payOrder uses PicoPay.payOrder.
        PayOrder order = PayOrder.parse(payOrder);
        PicoPay.getInstance(mUnityPlayerActivity).paySingle(accessToken, openId, order, PicoPay.PAYTYPE_ALL);
    }

    public void queryOrder(String orderId) {
        PicoPay.getInstance(mUnityPlayerActivity).queryOrders("", orderId);
    }

    public void payOrder(String accessToken, String openId, String payOrder) {
        PayOrder order = PayOrder.parse(payOrder);
        PicoPay.getInstance(mUnityPlayerActivity).payOrder(accessToken, openId, order);
    }

    public void paySingle(String accessToken, String openId, String prepayId) {
        PicoPay.getInstance(mUnityPlayerActivity).paySingle(accessToken, prepayId, openId);
    }

    /**
     * Builds {"code": result, "msg": msg} for Unity's QueryOrPayCallback method. When msg is null,
     * put drops the key, so Unity sees only code.
     */
    public void paySendMessage(String result, String msg) {
        JSONObject unityMessage = new JSONObject();
        try {
            unityMessage.put("code", result);
            unityMessage.put("msg", msg);
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        // send to unity
        UnityPlayer.UnitySendMessage("PicoPayment", "QueryOrPayCallback", unityMessage.toString());
    }
}
