/*
 * Signs an app's user in through an installed user center app, falls back to a web flow, and turns
 * the result into stored access tokens. authorize binds a remote service in the user center. The
 * connection callback either reads a cached user token from that service or launches the user
 * center activity for a result, which the host activity must pass back through authorizeCallBack.
 * A user token then goes through two chained POST requests: /userTokenLogin returns an
 * authorization code and /accesstoken returns the access token. The decoded Bundle reaches the
 * LoginCallback held in mAuthListener. The Callback-based login adapts this through
 * SsoLoginCallback, which saves the tokens through PicoAccessTokenKeeper, and getUserInfo later
 * reads them back, refreshing an expired access token first.
 */
package com.cyvarel.loginpaysdk.auth.sso;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.cyvarel.loginpaysdk.aidl.PicoSsoService;
import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.auth.AuthInfo;
import com.cyvarel.loginpaysdk.auth.Callback;
import com.cyvarel.loginpaysdk.auth.LoginCallback;
import com.cyvarel.loginpaysdk.component.view.AppProgressDialog;
import com.cyvarel.loginpaysdk.exception.PicoDialogException;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.net.AsyncPicoRunner;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.openapi.RefreshTokenApi;
import com.cyvarel.loginpaysdk.pay.PicoPay;
import com.cyvarel.loginpaysdk.utils.DebugLog;
import com.cyvarel.loginpaysdk.utils.LogUtils;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;
import com.cyvarel.loginpaysdk.utils.SignatureChecker;
import com.cyvarel.loginpaysdk.utils.UserCenterRegistry;
import com.cyvarel.loginpaysdk.utils.UserCenterRegistry.UserCenterInfo;
import com.cyvarel.loginpaysdk.utils.Utility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {
    /**
     * Set only by SsoLoginCallback.onComplete, from the Bundle that ends a successful login.
     */
    private AccessInfo mAccessInfo;
    private Activity mAuthActivity;
    private LoginCallback mAuthListener;
    /**
     * Web authorization handler, used for WebOnly requests and whenever the single sign-on path
     * cannot start. It also supplies the app id put on the single sign-on intent.
     */
    private AuthHandler mPicoAuthHandler;
    /**
     * Set in authorize before any binding or launch. startSingleSignOn launches with it and
     * authorizeCallBack ignores results that carry any other code; it stays 0 until authorize gets
     * past its parameter check.
     */
    private int mSSOAuthRequestCode;
    private AuthInfo mAuthInfo;
    private static final String TAG = Login.class.getSimpleName();
    /**
     * Set only by login(Callback). Read by authorize's missing-parameter report and by
     * SsoLoginCallback; both skip the report while it is null.
     */
    private Callback callback;
    private LoadingViewListener loadingViewListener;
    /**
     * When true, a connected user center with client type 1 is not asked for a cached token, and
     * its authorization activity is launched instead. It is read in onServiceConnected, so it must
     * be set before login starts.
     */
    private boolean authorizationView = false;
    private static final String DEFAULT_REMOTE_SSO_SERVICE_NAME = "pico.com.usercenter.service.SDKService";
    /**
     * Every public entry point passes this code, so authorizeCallBack matches any of them.
     */
    private static final int REQUEST_CODE_SSO_AUTH = 32973;
    /**
     * Filled from the remote service in onServiceConnected and used for each activity launch made
     * there.
     */
    private String mSsoPackageName;
    private String mSsoActivityName;
    private AppProgressDialog mAppProgressDialog;
    /**
     * Taken from UserCenterRegistry at construction. If it is null or reports not installed,
     * binding is refused; it is also handed to the signature check of activity results.
     */
    private UserCenterInfo mUserCenterInfo;
    /**
     * The last user token sent to getAccessCode, from either the service or the activity result.
     */
    private String userToken;

    public String getUserToken() {
        return userToken;
    }

    /**
     * A single connection instance serves the bind and every unbind, which Android needs to match
     * the two.
     */
    private ServiceConnection mConnection = new RemoteServiceConnection();
    private static final String AUTH_FAILED_NOT_INSTALL_MSG = "Please install Pico Client";
    private static final String TOKEN_EXPIRE = "User login is invalid, please login UserCenter of Pico again";

    /**
     * 获取个人信息
     * @param listener
     */
    public void getUserInfo(RequestListener listener){
        // Four outcomes come from the stored token. No valid session reports "Please Login first".
        // An overtime refresh token reports a login timeout. An overtime access token is refreshed
        // first, and the refresh calls this method again. Only a fresh access token leads to the
        // /userInfo POST.
        PicoParameters params = new PicoParameters("");
        AccessInfo mAccessTokenInfo = PicoAccessTokenKeeper.readAccessToken(mAuthActivity);
        if(mAccessTokenInfo.isSessionValid()){
            // The refresh-token age is checked before the access-token age, so a session past both
            // limits is reported as overtime rather than refreshed.
            if(PicoAccessTokenKeeper.isOverTime4RefreshToken(mAuthActivity)){
                if (listener != null) {
                    listener.onException(new PicoException("Login overtime,please try Login"));
                }
            } else if(PicoAccessTokenKeeper.isOverTime4AccessToken(mAuthActivity)) {
                refreshTokenAPI(mAuthActivity.getApplicationContext(),mAccessTokenInfo.getRefreshToken(),listener);
            }else {
                params.put("open_id",mAccessTokenInfo.getOpenId());
                params.put("timestamp",System.currentTimeMillis());
                params.put("access_token",mAccessTokenInfo.getAccessToken());
                AsyncPicoRunner userInfoClient = new AsyncPicoRunner(mAuthActivity);
                userInfoClient.requestAsync(ApiEndpoints.BASE_URL+"/userInfo", params, "POST", listener);
            }
        } else {
            if (listener != null) {
                listener.onException(new PicoException("Please Login first"));
            }
        }
    }
    /**
     *刷新accessToken
     * @param context
     * @param refreshToken
     * @param listener
     */
    private void refreshTokenAPI(Context context,String refreshToken,RequestListener listener){
        // The app id is looked up under the key "pico_app_id" rather than taken from mAuthInfo.
        String appId = Utility.getAppKey(context, "pico_app_id");
        RefreshTokenApi refreshTokenApi = RefreshTokenApi.create(context);
        refreshTokenApi.refreshToken(appId,refreshToken, new RequestListener(){
            @Override
            public void onComplete(String result) {
                if (!TextUtils.isEmpty(result)) {
                    // decodeJson fills access_token only when ret_code is "0000"; any other code
                    // leaves just ret_code and ret_msg, which lead to the error report below.
                    Bundle retBundle = decodeJson(result);
                    if (!TextUtils.isEmpty(retBundle.getString("access_token"))) {
                        AccessInfo accessInfo = AccessInfo.parseAccessToken(result);
                        PicoAccessTokenKeeper.saveRefreshTokenTime(context);
                        // The token must be written before getUserInfo runs, because that retry
                        // reads the token back from storage rather than from this response.
                        PicoAccessTokenKeeper.writeAccessToken(context,accessInfo);
                        getUserInfo(listener);
                        return;
                    }
                    String errorCode = retBundle.getString("ret_code");
                    String errorMsg = retBundle.getString("ret_msg");
                    if (listener != null) {
                        listener.onException(new PicoException("refreshToken exception \uff1a"+"ErrorCode: "+errorCode+",ErrorMsg: "+errorMsg));
                    }
                } else if (listener != null) {
                    listener.onException(new PicoException("refreshToken exception \uff1a"+"empty response"));
                }
            }

            @Override
            public void onException(PicoException picoException) {
                // The original exception's message is dropped; the listener always receives the
                // fixed text "Network exception".
                if (listener != null) {
                    listener.onException(new PicoException("Network exception"));
                }
            }
        });
    }
    public void setAuthorizationView(boolean status) {
        authorizationView = status;
    }

    /**
     * Uses the caller's AuthInfo, which must carry an app id, app key and scope, or authorize
     * stops at its parameter check.
     */
    public Login(Activity activity, AuthInfo authInfo) {
        mAuthActivity = activity;
        mAuthInfo = authInfo;
        mPicoAuthHandler = new AuthHandler(activity, authInfo);
        UserCenterRegistry userCenterRegistry = UserCenterRegistry.getInstance(activity);
        mUserCenterInfo = userCenterRegistry.getUserCenterInfo();
    }

    /**
     * Same as the other constructor, but the AuthInfo is built from the activity itself.
     */
    public Login(Activity activity) {
        mAuthActivity = activity;
        mAuthInfo = new AuthInfo(mAuthActivity);
        mPicoAuthHandler = new AuthHandler(activity, mAuthInfo);
        UserCenterRegistry userCenterRegistry = UserCenterRegistry.getInstance(activity);
        mUserCenterInfo = userCenterRegistry.getUserCenterInfo();
    }

    /**
     * Goes through single sign-on only and routes the result through SsoLoginCallback, which saves
     * the tokens and reduces the outcome to a success flag and a message. A user center that
     * cannot be bound or launched arrives as "Login exception : " followed by
     * AUTH_FAILED_NOT_INSTALL_MSG.
     */
    public void login(Callback callback) {
        this.callback = callback;
        authorizeClientSso(new SsoLoginCallback());
    }

    /**
     * The listener receives the raw token Bundle. Nothing is saved, and the callback field is left
     * as it was.
     */
    public void login(LoginCallback listener) {
        authorizeClientSso(listener);
    }

    public void authorize(LoginCallback listener) {
        authorize(REQUEST_CODE_SSO_AUTH, listener, AuthType.ALL);
    }

    public void authorizeClientSso(LoginCallback listener) {
        authorize(REQUEST_CODE_SSO_AUTH, listener, AuthType.SsoOnly);
    }

    public void authorizeWeb(LoginCallback listener) {
        authorize(REQUEST_CODE_SSO_AUTH, listener, AuthType.WebOnly);
    }

    /**
     * WebOnly goes straight to the web handler. SsoOnly reports AUTH_FAILED_NOT_INSTALL_MSG when
     * binding fails, and ALL falls back to the web handler in that case. A true return from
     * bindRemoteSSOService also covers a direct activity launch; either way the flow then
     * continues asynchronously in onServiceConnected or authorizeCallBack.
     */
    private void authorize(int requestCode, LoginCallback listener, AuthType type) {
        boolean ssoStartSuccess = true;
        // This failure is reported only through the callback field, so a caller using only a
        // LoginCallback gets a log line and no result.
        if (TextUtils.isEmpty(mAuthInfo.getAppId()) || TextUtils.isEmpty(mAuthInfo.getAppKey()) || TextUtils.isEmpty(mAuthInfo.getScope())) {
            if (callback != null) {
                callback.loginCallback(false, "Login exception : Missing parameter <appId> <appKey> <scope>");
            }
            LogUtils.d(TAG, "please input  'appKey','appId','scope' ");
            return;
        }

        // Both must be stored before binding, because the service callback and the launched
        // activity's result both depend on them.
        mSSOAuthRequestCode = requestCode;
        mAuthListener = listener;

        boolean clientSSOOnly = false;
        if (type == AuthType.SsoOnly) {
            clientSSOOnly = true;
            DebugLog.debug(TAG, "AuthType:" + AuthType.SsoOnly);
        }
        if (type == AuthType.WebOnly) {
            DebugLog.debug(TAG, "AuthType :" + AuthType.WebOnly);
            // A WebOnly request with a null listener does nothing.
            if (mAuthListener != null) {
                mPicoAuthHandler.authorize(mAuthListener);
            }
            return;
        }

        if (!bindRemoteSSOService(mAuthActivity.getApplicationContext())) {
            ssoStartSuccess = false;
        }
        if (!ssoStartSuccess) {
            if (clientSSOOnly) {
                if (mAuthListener != null) {
                    mAuthListener.onPicoException(new PicoException(AUTH_FAILED_NOT_INSTALL_MSG));
                }
            } else {
                mPicoAuthHandler.authorize(mAuthListener);
            }
        }
    }

    /**
     * The host activity must forward its onActivityResult here. Results with another request code,
     * and result codes other than OK or CANCELED, are ignored.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        DebugLog.info(TAG, "requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);
        if (requestCode == mSSOAuthRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // A result that fails the signature check is dropped without telling the listener.
                if (!SignatureChecker.verifyAuthorizeResult(mAuthActivity, mUserCenterInfo, data)) {
                    return;
                }
                // The error is read from "error" first and then "error_type", so either extra
                // signals failure.
                String error = data.getStringExtra("error");
                if (error == null) {
                    error = data.getStringExtra("error_type");
                }
                DebugLog.info(TAG, "error: " + error);
                if (error != null) {
                    if (error.equals("access_denied") || error.equals("OAuthAccessDeniedException")) {
                        DebugLog.info(TAG, "Login canceled by user.");
                        mAuthListener.onCancel();
                    } else {
                        // A description is appended after a colon and also passed on separately.
                        // For example, error "invalid_scope" with description "bad" produces the
                        // message "invalid_scope:bad".
                        String description = data.getStringExtra("error_description");
                        if (description != null) {
                            error = error + ":" + description;
                        }
                        LogUtils.d(TAG, "Login failed message : " + error);
                        mAuthListener.onPicoException(new PicoDialogException(error, resultCode, description));
                    }
                } else {
                    // Success carries user_token and scope extras. A non-empty token shows the
                    // loading view and starts the code exchange; an empty one is only logged, and
                    // the listener hears nothing.
                    String token = data.getExtras().getString("user_token");
                    String scope = data.getExtras().getString("scope");
                    DebugLog.info(TAG, "authorizeCallBack: " + token + ",scope: " + scope);
                    if (!TextUtils.isEmpty(token)) {
                        if (loadingViewListener != null) {
                            loadingViewListener.showLoading();
                        }
                        getAccessCode(token, scope);
                    } else {
                        LogUtils.d(TAG, "Failed to receive user token by SSO");
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // CANCELED with data is treated as a failure carrying error, error_code (-1 when
                // absent) and failing_url. CANCELED without data counts as the user backing out.
                if (data != null) {
                    DebugLog.info(TAG, "Login failed: " + data.getStringExtra("error"));
                    mAuthListener.onPicoException(new PicoDialogException(data.getStringExtra("error"), data.getIntExtra("error_code", -1), data.getStringExtra("failing_url")));
                } else {
                    LogUtils.d(TAG, "Login canceled by user.");
                    mAuthListener.onCancel();
                }
            }
        }
    }

    /**
     * The token is stored for getUserToken, then exchanged at /userTokenLogin for an authorization
     * code, with response_type "code" and the fixed state "6". UserTokenListener continues the
     * chain.
     */
    private void getAccessCode(String userToken,String scope) {
        this.userToken =userToken;
        DebugLog.info(TAG, "getAccessCode: " + "\u6267\u884c");
        PicoParameters params = new PicoParameters("");
        params.put("app_id", mAuthInfo.getAppId());
        params.put("redirect_uri", mAuthInfo.getRedirectUrl());
        params.put("response_type", "code");
        params.put("timestamp", System.currentTimeMillis());
        params.put("state", "6");
        params.put("user_token", userToken);
        params.put("scope", scope);
        AsyncPicoRunner userTokenClient = new AsyncPicoRunner(mAuthActivity);
        userTokenClient.requestAsync(ApiEndpoints.BASE_URL + "/userTokenLogin", params, "POST", new UserTokenListener());
    }

    public void setLoadingViewListener(LoadingViewListener listener) {
        loadingViewListener = listener;
    }

    private void getAccessToken(String authCode) {

        DebugLog.info(TAG, "getAccessToken: " + "\u6267\u884c");
        // the authorization code itself is not written to the log
        Log.i(TAG, "code\u503c\uff1a" + (TextUtils.isEmpty(authCode) ? "" : "******"));
        // Unlike getAccessCode, these parameters are built with the app id, and the app key is
        // sent as well. The result goes to AccessTokenListener.
        PicoParameters params = new PicoParameters(mAuthInfo.getAppId());
        params.put("code", authCode);
        params.put("state", "6");
        params.put("grant_type", "authorization_code");
        params.put("redirect_uri", mAuthInfo.getRedirectUrl());
        params.put("app_key", mAuthInfo.getAppKey());
        params.put("app_id", mAuthInfo.getAppId());
        params.put("timestamp", System.currentTimeMillis());
        AsyncPicoRunner accessTokenClient = new AsyncPicoRunner(mAuthActivity);
        accessTokenClient.requestAsync(ApiEndpoints.BASE_URL + "/accesstoken", params, "POST", new AccessTokenListener());
    }

    /**
     * Flattens a server reply into a Bundle. An empty string, or one without "{", gives an empty
     * Bundle whose getString calls return null. A ret_code of "0000" copies seven fields out of
     * "data", with missing ones as empty strings. Any other code keeps only ret_code and ret_msg.
     * For example, {"ret_code":"1002","ret_msg":"x"} gives ret_code=1002 and ret_msg=x and no
     * access_token, so callers treat it as a failure.
     */
    public static Bundle decodeJson(String json) {
        Bundle retData = new Bundle();
        if (!TextUtils.isEmpty(json) && json.indexOf("{") >= 0) {
            try {
                JSONObject jsonObject = new JSONObject(json);

                String code = jsonObject.optString("ret_code");
                DebugLog.debug(TAG, "code= " + code);
                if ("0000".equals(code)) {
                    JSONObject data = jsonObject.optJSONObject("data");
                    retData.putString("state", data.optString("state"));
                    retData.putString("code", data.optString("code"));
                    retData.putString("signature", data.optString("signature"));
                    retData.putString("open_id", data.optString("open_id"));
                    retData.putString("expires_in", data.optString("expires_in"));
                    retData.putString("refresh_token", data.optString("refresh_token"));
                    retData.putString("access_token", data.optString("access_token"));
                } else {
                    String message = jsonObject.optString("ret_msg");
                    retData.putString("ret_code", code);
                    retData.putString("ret_msg", message);
                }

                LogUtils.d("Login Result message: ", retData.toString());

            } catch (JSONException e) {
                e.printStackTrace();
                // A parse failure is marked with a single-space ret_code, so callers that look for
                // access_token or code still see them missing and report an error.
                retData.putString("ret_code", " ");
                retData.putString("ret_msg", "Parse Json  Exception \uff01");
            }
        }
        return retData;
    }

    /**
     * Handles the /userTokenLogin reply. A non-empty code continues straight to getAccessToken and
     * leaves the loading view up; every other path hides it and reports to mAuthListener.
     */
    private class UserTokenListener implements RequestListener {
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                Bundle cBundle = decodeJson(response);
                String auth_code = cBundle.getString("code");

                if (!TextUtils.isEmpty(auth_code)) {
                    getAccessToken(auth_code);
                    return;
                }

                String errorCode = cBundle.getString("ret_code");
                String errorMsg = cBundle.getString("ret_msg");
                // The codes 00061000, 00061001 and 00061002 are reported with TOKEN_EXPIRE instead
                // of the server's message. For example, 00061001 gives "ErrorCode:
                // 00061001,ErrorMsg: User login is invalid, please login UserCenter of Pico
                // again", while any other code keeps the server's ret_msg.
                if (!"00061000".equals(errorCode) && !"00061001".equals(errorCode) && !"00061002".equals(errorCode)) {
                    mAuthListener.onPicoException(new PicoException("ErrorCode: " + errorCode + ",ErrorMsg: " + errorMsg));
                    LogUtils.d(TAG, "request params for access is exception ");
                    if (loadingViewListener != null) {
                        loadingViewListener.hideLoading();
                    }
                    return;
                }
                if (loadingViewListener != null) {
                    loadingViewListener.hideLoading();
                }
                LogUtils.d(TAG, "Pico Login expire ");
                mAuthListener.onPicoException(new PicoException("ErrorCode: " + errorCode + ",ErrorMsg: " + TOKEN_EXPIRE));
            } else {
                mAuthListener.onPicoException(new PicoException("auth code of response is null"));
                LogUtils.d(TAG, "request params for access is exception ");
                if (loadingViewListener != null) {
                    loadingViewListener.hideLoading();
                }
            }
        }

        @Override
        public void onException(PicoException e) {
            // Dismisses the progress dialog if one is showing, then hides the loading view before
            // reporting the request failure with the same message.
            if (mAppProgressDialog != null && mAppProgressDialog.isShowing()) {
                mAppProgressDialog.dismiss();
            }
            if (loadingViewListener != null) {
                loadingViewListener.hideLoading();
            }
            LogUtils.d(TAG, "request or net is exception ");
            mAuthListener.onPicoException(new PicoException(e.getMessage()));
        }
    }

    /**
     * Handles the /accesstoken reply. A missing or empty access_token, which covers error codes,
     * parse failures and empty replies, is reported as an exception. Otherwise the whole decoded
     * Bundle goes to onComplete before the loading view is hidden.
     */
    private class AccessTokenListener implements RequestListener {
        @Override
        public void onComplete(String responseInfo) {
            DebugLog.info(TAG, "AccessToken Success! " + responseInfo);
            if (!TextUtils.isEmpty(responseInfo)) {
                Bundle cBundle = decodeJson(responseInfo);
                DebugLog.debug("result data:", cBundle.toString());

                if (TextUtils.isEmpty(cBundle.getString("access_token"))) {
                    String errorCode = cBundle.getString("ret_code");
                    String errorMsg = cBundle.getString("ret_msg");
                    mAuthListener.onPicoException(new PicoException("ErrorCode: " + errorCode + ",ErrorMsg: " + errorMsg));
                    LogUtils.d(TAG, "AccessToken  is null ");
                    if (loadingViewListener != null) {
                        loadingViewListener.hideLoading();
                    }
                    return;
                }
                mAuthListener.onComplete(cBundle);
                if (loadingViewListener != null) {
                    loadingViewListener.hideLoading();
                }
                return;
            }
            mAuthListener.onPicoException(new PicoException("AccessToken  is null"));
            LogUtils.d(TAG, "AccessToken  is null ");
            if (loadingViewListener != null) {
                loadingViewListener.hideLoading();
            }
        }

        @Override
        public void onException(PicoException e) {
            if (loadingViewListener != null) {
                loadingViewListener.hideLoading();
            }
            LogUtils.d(TAG, "request or net is exception ");
            mAuthListener.onPicoException(new PicoException(e.getMessage()));
        }
    }

    /**
     * Adapts the LoginCallback results to the two-argument Callback used by login(Callback),
     * saving the tokens only when the parsed session is valid.
     */
    private class SsoLoginCallback implements LoginCallback {

        @Override
        public void onComplete(Bundle values) {
            mAccessInfo = AccessInfo.parseAccessToken(values);
            if (mAccessInfo.isSessionValid()) {
                //Save Accesstoken and refreshToken
                PicoAccessTokenKeeper.saveRefreshTokenTime(mAuthActivity);
                PicoAccessTokenKeeper.writeAccessToken(mAuthActivity, mAccessInfo);
                // PicoPay.isStart is reset to false both here and on logout.
                PicoPay.isStart = false;
                if (callback != null) {
                    callback.loginCallback(true, "SUCCESS");
                }
            } else {
                // A session that is not valid logs any "code" value the Bundle holds and reports
                // "System Error".
                String code = values.getString("code");
                if (!TextUtils.isEmpty(code)) {
                    LogUtils.d("Login", code);
                }
                if (callback != null) {
                    callback.loginCallback(false, "System Error");
                }
            }
        }

        @Override
        public void onPicoException(PicoException e) {
            if (callback != null) {
                callback.loginCallback(false, "Login exception : " + e.getMessage());
            }
        }

        @Override
        public void onCancel() {
            if (callback != null) {
                callback.loginCallback(false, "User cancel");
            }
        }

    }

    /**
     * showLoading is called only from authorizeCallBack, before the code exchange. hideLoading is
     * called when the request chain ends, on success or on failure.
     */
    public interface LoadingViewListener {

        void showLoading();

        void hideLoading();
    }


    /**
     * Clears the stored tokens and always reports success. The service connection and
     * mAuthListener are left untouched.
     */
    public void logOut(Context context, Callback callback) {
        PicoAccessTokenKeeper.clear(context);
        PicoPay.isStart = false;
        if (callback != null) {
            callback.loginCallback(true, "Logout success");
        }
        LogUtils.i(TAG,"logout success");
    }

    /**
     * ALL tries single sign-on and falls back to the web; SsoOnly and WebOnly each use one path.
     */
    private enum AuthType {
        ALL,
        SsoOnly,
        WebOnly
    }

    /**
     * Only a tokenState of 0 is put on the intent; -1 leaves the extra out entirely. Returns false
     * when the signature check rejects the intent, before any launch, or when the activity is not
     * found. The result later arrives in authorizeCallBack under mSSOAuthRequestCode.
     */
    private boolean startSingleSignOn(String packageName, String activityName, int tokenState) {
        DebugLog.info(TAG, "startSingleSignOn");
        boolean result = true;
        Intent intent = new Intent();
        if (tokenState == 0) {
            intent.putExtra("token_state", tokenState);
        }
        intent.setClassName(packageName, activityName);
        intent.putExtra("timestamp", String.valueOf(System.currentTimeMillis()));
        intent.putExtra("app_id", mPicoAuthHandler.getAuthInfo().getAppId());
        if (!SignatureChecker.verifyAppSignature(mAuthActivity, intent)) {
            DebugLog.info(TAG, "App Signature : false");
            return false;
        }
        try {
            mAuthActivity.startActivityForResult(intent, mSSOAuthRequestCode);
        } catch (ActivityNotFoundException e) {
            result = false;
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns false only when the user center is not installed, or when both the bind and the
     * direct activity launch fail. A true return means the flow will continue asynchronously.
     */
    private boolean bindRemoteSSOService(Context context) {
        boolean ret = false;
        if (!isUserCenterAppInstalled()) {
            DebugLog.debug(TAG, "UserCenterAppInstalled:" + false);
            DebugLog.info(TAG, "UserCenterApp not Installed");
            return false;
        }
        String userCenterPkgName = mUserCenterInfo.getPackageName();
        // The service is addressed by its action name and limited to the user center's package
        // with setPackage, which Android requires for service intents since implicit ones are
        // refused.
        Intent intent = new Intent(DEFAULT_REMOTE_SSO_SERVICE_NAME);
        intent.setPackage(userCenterPkgName);
        try {
            ret = context.getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!ret) {
            LogUtils.d(TAG, "remote bind service :" + ret + "\uff08\u4e0e\u673a\u578b\u548cAndroid\u7248\u672c\u6709\u5173\uff09");
            DebugLog.info(TAG, "remote bind service :" + ret);
            // If the bind fails, the fixed user center activity is launched directly with
            // tokenState -1, so no token_state extra is sent.
            ret = startSingleSignOn("com.cyvarel.usercenter", "com.cyvarel.usercenter.OauthActivity", -1);
        }

        return ret;
    }

    /**
     * Scans the running services for one in the given package whose class is the package name plus
     * ".business.RemoteSSOService"; for package "a.b" that is "a.b.business.RemoteSSOService".
     * Returns the matching component, or null if none matches.
     */
    private ComponentName isServiceExisted(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
            ComponentName serviceName = runningServiceInfo.service;
            if (serviceName.getPackageName().equals(packageName) && serviceName.getClassName()
                    .equals(packageName + ".business.RemoteSSOService")) {
                return serviceName;
            }
        }
        return null;
    }

    private boolean isUserCenterAppInstalled() {
        return mUserCenterInfo != null && mUserCenterInfo.isInstalled();
    }

    /**
     * Every branch unbinds before it goes on, so the connection is held only while the service is
     * queried.
     */
    private class RemoteServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            DebugLog.info(TAG, "\u7ed1\u5b9a\u8fdc\u7a0b\u670d\u52a1\u6210\u529f");
            PicoSsoService ssoService = PicoSsoService.PicoSsoServiceStub.asInterface(iBinder);
            try {

                // The package and activity names come from the service itself and are used for the
                // launches below, not the fixed names in bindRemoteSSOService.
                int clientType = ssoService.getClientType();
                mSsoPackageName = ssoService.getPackageName();
                mSsoActivityName = ssoService.getActivityName();

                DebugLog.info(TAG, "clientType :" + clientType);
                boolean isUserCenterInstalled = clientType == 1;

                if (isUserCenterInstalled) {
                    if (authorizationView) {
                        mAuthActivity.getApplicationContext().unbindService(mConnection);
                        // If the launch fails, the web handler takes over with the same listener.
                        if (!startSingleSignOn(mSsoPackageName, mSsoActivityName, -1)) {
                            mPicoAuthHandler.authorize(mAuthListener);
                        }
                    } else {
                        String token = ssoService.getUserToken();
                        mAuthActivity.getApplicationContext().unbindService(mConnection);
                        DebugLog.info(TAG, "originUserToken : " + token);
                        String info = token.trim();
                        DebugLog.info(TAG, "userCenterInfo trim : " + info);
                        // A trimmed token that is empty or starts with "&" carries no user token
                        // before the separator, so the user center activity is launched with
                        // token_state 0 to sign in again, not asking for an access code.
                        if (info.startsWith("&") || TextUtils.isEmpty(info)) {
                            LogUtils.d(TAG, "Pico UserCenter Unknown Info");
                            startSingleSignOn(mSsoPackageName, mSsoActivityName, 0);
                        } else {
                            // The reply is read as "token&scope": element 0 is the user token and
                            // element 1 is the scope passed on to getAccessCode, the app's own scope
                            // when the reply has none.
                            String[] userCenterInfo = info.split("&");
                            String userToken = userCenterInfo[0];
                            // For example, "abc&user_info" gives token abc and scope user_info,
                            // and "abc" alone gives token abc with mAuthInfo's scope. Since split
                            // drops trailing empty strings, "abc&" also falls back to mAuthInfo's
                            // scope.
                            String scope = userCenterInfo.length > 1 ? userCenterInfo[1] : mAuthInfo.getScope();
                            DebugLog.info(TAG, "token&scope : " + info);
                            getAccessCode(userToken, scope);
                        }
                    }
                } else {
                    // A client type other than 1 skips the cached token and goes straight to the
                    // activity, with the same web fallback.
                    mAuthActivity.getApplicationContext().unbindService(mConnection);
                    if (!startSingleSignOn(mSsoPackageName, mSsoActivityName, -1)) {
                        mPicoAuthHandler.authorize(mAuthListener);
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed remote call unbinds and reports the exception's text to mAuthListener;
                // no web fallback is tried.
                mAuthActivity.getApplicationContext().unbindService(mConnection);
                mAuthListener.onPicoException(new PicoException(e.toString()));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only logs the disconnection; no state is reset and the listener is not told.
            DebugLog.info(TAG, "\u7ed1\u5b9a\u8fdc\u7a0b\u670d\u52a1\u65ad\u5f00");
        }
    }

}
