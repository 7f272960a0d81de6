/*
 * Connects a Unity game to the login and payment SDK by running as the Unity activity itself.
 * Unity scripts call the public methods, and results go back as JSON strings through
 * UnityPlayer.UnitySendMessage to the PicoPayment object. A login starts in authSSO, authWeb or
 * authAll, which rebuild AuthInfo and the Login handler. The system then delivers the activity
 * result to onActivityResult, which passes it to that handler, and the outcome reaches Unity
 * through AuthListener. User info and token refresh take a token JSON from Unity and reply on
 * UserInfoCallback or LoginCallback, while payment calls go through PicoPay and report on
 * QueryOrPayCallback via the PayCallback that initPay registers.
 */
package com.cyvarel.loginpaysdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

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
import com.unity3d.player.UnityPlayerNativeActivityPico;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because it is the activity itself, login results arrive directly in its own onActivityResult.
 */
public class UnityAuthInterface extends UnityPlayerNativeActivityPico {

    public static final String AUTH_FAILED_NOT_INSTALL_MSG = "Please install Pico Client";
    /**
     * Set to this in onCreate, so it is null until the activity has been created.
     */
    public UnityAuthInterface mUnityPlayerActivity;

    public AuthInfo mAuthInfo;
    private AuthListener mAuthListener;
    /**
     * Replaced by every auth call through initAuthConfig and null until the first one, which is
     * the condition onActivityResult checks.
     */
    public Login mSSoHandler;
    /**
     * Created lazily by initPay and then kept, so repeated initPay calls register the same
     * callback object.
     */
    private PayCallback mMyPaySdkCallBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayerActivity = this;
    }

    /**
     * Builds a new AuthInfo and Login on each call, so every login attempt starts from a fresh
     * handler and onActivityResult forwards results to the most recent one.
     */
    public void initAuthConfig() {
        mAuthInfo = new AuthInfo(this);
        mSSoHandler = new Login(this, mAuthInfo);
    }


    public void authSSO() {
        initAuthConfig();

        // AuthListener has no fields, so one instance is made on first use and shared by all three
        // auth entry points.
        if (mAuthListener == null) {
            mAuthListener = new AuthListener();
        }
        // The three auth methods differ only in which Login method they call here, and all of them
        // reply through the same listener.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the Unity player still handles the result, and then every result is
        // forwarded to the handler whatever its requestCode.
        super.onActivityResult(requestCode, resultCode, data);
        if (mSSoHandler != null) {
            Log.d("Pico_SSO_login", "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
            mSSoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Reports each login outcome as one JSON message on Unity's LoginCallback method, told apart
     * by key: the four token fields on success, "exception" on failure and "cancel" on cancel.
     */
    public class AuthListener implements LoginCallback {

        @Override
        public void onComplete(Bundle values) {
            // only the keys are logged, the values hold the tokens
            DebugLog.log("UnityAuthInterface-AuthListener", values.keySet().toString());

            // If a put fails, its JSONException is only printed, and the message is still sent
            // with the keys added before the failure.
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
            // UnitySendMessage targets the game object named PicoPayment and calls its
            // LoginCallback method with the JSON text as the single string argument.
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", unityMessage.toString());
        }

        @Override
        public void onPicoException(PicoException e) {
            DebugLog.log("UnityAuthInterface", "Exception:" + e.getMessage());
            JSONObject unityMessage = new JSONObject();
            try {
                // JSONObject.put with a null value removes the key, so an exception with no
                // message reaches Unity as an empty object {}.
                unityMessage.put("exception", e.getMessage());
            } catch (JSONException e2) {
                e2.printStackTrace();
            }

            // send to unity
            UnityPlayer.UnitySendMessage("PicoPayment", "LoginCallback", unityMessage.toString());
        }

        @Override
        public void onCancel() {
            DebugLog.log("UnityAuthInterface", "onCancel");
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
     * Answers on UserInfoCallback in every case. A null parse result gives the exception
     * "accessTokenInfoJson is exception", and a parsed token with no open id or access token gives
     * "user is not login". Only when both are present is the request started.
     */
    public void getUserAPI(String accessTokenJson) {
        AccessInfo mAccessTokenInfo = AccessInfo.parseAccessTokenForUnity(accessTokenJson);
        if (mAccessTokenInfo != null) {
            // TextUtils.isEmpty treats null and "" alike, so either value being null or empty
            // leads to the not-logged-in reply.
            if (!TextUtils.isEmpty(mAccessTokenInfo.getOpenId()) && !TextUtils.isEmpty(mAccessTokenInfo.getAccessToken())) {
                UsersAPI mUsersAPI = new UsersAPI(UnityAuthInterface.this, mAccessTokenInfo.getOpenId(),
                        mAccessTokenInfo.getAccessToken());
                // Replies from this request go to the same Unity method, UserInfoCallback, as the
                // early failures below.
                mUsersAPI.getUserInfo(new UserInfoCallback());
            } else {
                DebugLog.log("UnityAuthInterface", "Exception: OpenId and AccessToken is null or empty");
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
            DebugLog.log("UnityAuthInterface", "Exception: accessTokenInfoJson is null or empty");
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
        // Only the refresh token is read from the parsed JSON, and appId is passed on as Unity
        // gave it.
        RefreshTokenApi mRefreshTokenApi = RefreshTokenApi.create(UnityAuthInterface.this);
        mRefreshTokenApi.refreshToken(appId, mAccessTokenInfo.getRefreshToken(), new RefreshTokenCallback());
    }

    /**
     * Forwards the user-info response to Unity on UserInfoCallback, with failures in the same
     * {"exception": message} shape that getUserAPI uses for its early checks.
     */
    public class UserInfoCallback implements RequestListener {

        @Override
        public void onComplete(String response) {
            // A response that is not valid JSON reaches Unity as an exception.
            try {
                // The constructor throws unless the text is a JSON object, so an array or a bare
                // value is also reported as an exception. Unity receives the object as JSONObject
                // prints it, not the raw response text.
                JSONObject jsonUser = new JSONObject(response);

                // send to unity
                UnityPlayer.UnitySendMessage("PicoPayment", "UserInfoCallback", jsonUser.toString());
                DebugLog.debug("UnityAuthInterface", jsonUser.toString());

            } catch (JSONException e) {
                e.printStackTrace();
                onException(new PicoException(e.getMessage()));
            }

        }

        @Override
        public void onException(PicoException e) {
            DebugLog.log("UnityAuthInterface", "Exception:" + e.getMessage());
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
     * Parses the refresh reply with the String form of parseAccessToken and sends the same
     * four-field message as a login, on LoginCallback, so Unity receives a refreshed token in the
     * same shape as a new one.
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
            DebugLog.log("UnityAuthInterface", "Exception:" + e.getMessage());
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
     * Maps both payment callbacks onto paySendMessage, and an exception is sent with the literal
     * code "exception", e.g. {"code":"exception","msg":"..."}.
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
     * Registers PayCallback on the object that PicoPay.getInstance returns for this activity, with
     * setAutoPay(true) chained before it.
     */
    public void initPay() {
        if (mMyPaySdkCallBack == null) {
            mMyPaySdkCallBack = new PayCallback();
        }
        PicoPay.getInstance(UnityAuthInterface.this).setAutoPay(true).setCallBackUnity(mMyPaySdkCallBack);
    }

    public void getBalance(String accessToken, String openId, String feeType, int totalFee) {
        PicoPay.getInstance(UnityAuthInterface.this).getBalance(accessToken, openId, feeType, totalFee);
    }

    public void pay(String accessToken, String openId, String payOrder) {
        // PayOrder.parse turns the order JSON from Unity into a PayOrder, and pay sends it through
        // paySingle with PAYTYPE_ALL, while payOrder below hands it to PicoPay.payOrder instead.
        PayOrder order = PayOrder.parse(payOrder);
        PicoPay.getInstance(UnityAuthInterface.this).paySingle(accessToken, openId, order, PicoPay.PAYTYPE_ALL);
    }

    public void queryOrder(String orderId) {
        PicoPay.getInstance(UnityAuthInterface.this).queryOrders("", orderId);
    }

    public void payOrder(String accessToken, String openId, String payOrder) {
        PayOrder order = PayOrder.parse(payOrder);
        PicoPay.getInstance(UnityAuthInterface.this).payOrder(accessToken, openId, order);
    }

    public void paySingle(String accessToken, String openId, String prepayId) {
        PicoPay.getInstance(UnityAuthInterface.this).paySingle(accessToken, prepayId, openId);
    }

    /**
     * Every message built here reaches Unity on QueryOrPayCallback as {"code": result, "msg":
     * msg}. A null msg leaves out the msg key, since put with null removes it.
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
