/*
 * A single shared object runs merchant checks, login-token checks and payment requests. Payments
 * go out through PayRequester. setCallBack or setCallBackUnity must run first: they load the
 * merchant keys, set mIsVerify and isAuto, and read the stored token, and pay depends on all of
 * these. pay(order, callBack) checks token age and then enters paySingle with PAYTYPE_ALL, which
 * saves token, openId, order and flag. The protected on…Callback methods read flag and isAuto to
 * decide whether a result code starts the next step (balance, then unified order, then prepay
 * payment) or goes to callBack.
 */
package com.cyvarel.loginpaysdk.pay;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.component.view.AppProgressDialog;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.openapi.RefreshTokenApi;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.utils.DebugLog;
import com.cyvarel.loginpaysdk.utils.LogUtils;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;
import com.cyvarel.loginpaysdk.utils.UrlResolver;
import com.cyvarel.loginpaysdk.utils.Utility;

public class PicoPay {

    /**
     * Metadata key names given to Utility.getAppKey to read the app id, the pay secret and the
     * merchant id.
     */
    private static final String APP_ID = "pico_app_id";
    private static final String PAY_KEY = "pico_pay_key";
    private static final String MERCHANT_ID = "pico_merchant_id";

    /**
     * Fee type that getBalance uses when the caller passes an empty one.
     */
    private static final String FEE_TYPE = "PIC";
    //token是否刷新--单例
    public static boolean isStart = false;

    private Context mContext;

    private PaySdkCallBack callBack;
    // 是否需要加载动画
    private boolean showValidationUI = false;
    private AppProgressDialog mLoadingBar;

    /**
     * Created lazily by getInstance. Every caller shares its fields, so one caller's flow state
     * (token, order, flag) can be replaced by another's.
     */
    private static PicoPay instance;
    /**
     * Set true only when onVerifyCallback gets "11000", and nothing here clears it. payOrder, the
     * three-argument paySingle and queryOrders all refuse with "11003" while it is false.
     */
    private boolean mIsVerify = false;

    /**
     * appName and suffix are the two keys given to UrlResolver.resolve in getUrlWithSuffix.
     */
    private String appName = "paymentsdk";

    /**
     * payType values for the four-argument paySingle. PART goes straight to the unified order. ALL
     * first checks the balance when the order has no pay code.
     */
    public static final int PAYTYPE_PART = 1;
    public static final int PAYTYPE_ALL = 2;

    private String refreshToken = "";
    private String accessToken = "";

    private String mMerchantId = "";
    private String mAppSecret = "";
    //后台game=游戏，app=泛应用
    public static final int TYPE_GAME = 10;
    public static final int TYPE_APP = 11;

    //    预支付订单
    private String prepayId = "";
    private String suffix = "pay";

    private String mUserId = "";

    // Openid
    private String openIds = "";
    private String openId = "";
    private String mAppId = "";

    //Token
    private String token = "";

    /**
     * Filled by initLoginParameter. accessTokenTime is in milliseconds and expiresTime in seconds,
     * so pay multiplies expiresTime by 1000 before comparing.
     */
    private long refreshTokenTime;
    private long accessTokenTime;
    private long expiresTime;

    /**
     * payType of the paySingle flow in progress, or -1 when none is running. The callbacks reset
     * it to -1 whenever a result goes to the caller.
     */
    private int flag = -1;
    private int type = -1;

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 设置是否自动支付：true=需要自动支付，false=需要手动支付
     */
    private boolean isAuto = false;

    /**
     * Built by payOrder when showValidationUI is set and handed out by getInnerCallBack. true
     * shows loading and places the unified order; false reports "14002".
     */
    private ValidationCallback innerCallBack;

    /**
     * @param showUI 是否显示进度条
     * @return
     */
    public PicoPay setShowUI(boolean showUI) {
        this.showValidationUI = showUI;
        // The dialog is built on the stored application context. showLoading builds one itself if
        // this setter was never called.
        mLoadingBar = new AppProgressDialog(mContext);
        return this;
    }

    /**
     * @param autoPay 是否需要自动支付
     * @return
     */
    public PicoPay setAutoPay(boolean autoPay) {
        this.isAuto = autoPay;
        return this;
    }

    private PicoPay(Context context) {
        mContext = context;
    }

    //    预支付订单返回
    public String getPrepayId() {
        return this.prepayId;
    }


    /**
     * @param isShow 展示进度条
     */
    private void showLoading(boolean isShow) {
        if (isShow) {
            if (mLoadingBar == null) {
                mLoadingBar = new AppProgressDialog(mContext);
            }
            mLoadingBar.show();
        } else {
            if (mLoadingBar != null && mLoadingBar.isShowing()) {
                mLoadingBar.dismiss();
            }
        }
    }

    /**
     * Only the first call's context is used; later calls ignore their argument and return the same
     * object.
     */
    public static PicoPay getInstance(Context context) {
        if (instance == null) {
            synchronized (PicoPay.class) {
                if (instance == null) {
                    instance = new PicoPay(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void setCallBackUnity(PaySdkCallBack paySdkCallBack) {
        // Unlike setCallBack, this marks isStart true without reading the stored token, so token,
        // openId and the time fields keep their earlier values.
        callBack = paySdkCallBack;
        merchantVerification(mContext);
        getUrlWithSuffix();
        setAutoPay(true);
        isStart=true;
    }

    /**
     * The callback is stored before verification runs, so any failure code below reaches this
     * caller. While isStart is false, each call repeats the merchant check and the URL lookup;
     * after that it only reloads the stored token.
     */
    public void setCallBack(PaySdkCallBack paySdkCallBack) {
        callBack = paySdkCallBack;
        if (!isStart) {
            merchantVerification(mContext);
            setAutoPay(true);
            initLoginParameter();
            getUrlWithSuffix();
        }else{
            initLoginParameter();
        }
    }

    public void getUrlWithSuffix() {
        // Resolved from appName and suffix through the content resolver, so the pay server address
        // can come from outside the app.
        String url = UrlResolver.resolve(appName, suffix, mContext.getContentResolver());
        // An empty resolved URL leaves the existing PayRequester.baseUrl unchanged.
        if (!TextUtils.isEmpty(url)) {
            LogUtils.d("PicoPay", "GetUrlWithSuffix is success");
            PayRequester.baseUrl = url;
        }
    }

    private void initLoginParameter() {
        AccessInfo mAccessToken = PicoAccessTokenKeeper.readAccessToken(mContext);
        // An invalid session reports "10001" and an expired refresh token reports "10003". In both
        // cases isStart stays false, so the next setCallBack runs the full setup again.
        if (mAccessToken.isSessionValid()) {
            if (PicoAccessTokenKeeper.isOverTime4RefreshToken(mContext)) {
                onPayCallBack("10003", "");
            } else {
                // isStart becomes true only here, after a valid, unexpired token is copied into
                // the fields that pay and paySingle use.
                isStart = true;
                token = mAccessToken.getAccessToken();
                refreshToken = mAccessToken.getRefreshToken();
                openId = mAccessToken.getOpenId();
                expiresTime = mAccessToken.getExpiresTime();
                accessTokenTime = mAccessToken.getAccessTIme();
                refreshTokenTime = PicoAccessTokenKeeper.getRefreshTokenTime(mContext);
            }
        } else {
            onPayCallBack("10001", "");
        }
    }

    /**
     * 商户验证
     */
    public void merchantVerification(Context context) {
        // Merchant id and app id are read again on every call. The secret is read from metadata
        // only while it is still empty, so a key set through setAppPayKey wins.
        mMerchantId = Utility.getAppKey(context, MERCHANT_ID); //商户号
        mAppId = Utility.getAppKey(context, APP_ID);//AppId
        if ("".equals(mAppSecret)) {
            mAppSecret = Utility.getAppKey(context, PAY_KEY); //商户支付秘钥
        }

        // PayRequester is set up, and mIsVerify can turn true, only when all three values are
        // non-empty; otherwise "11001" goes to callBack.
        if (!TextUtils.isEmpty(mMerchantId) && !TextUtils.isEmpty(mAppId) && !TextUtils.isEmpty(mAppSecret)) {
            PayRequester.getInstance(context).init(mAppId, mMerchantId, mAppSecret);
            onVerifyCallback("11000");// 商户验证成功
        } else {
            LogUtils.d("PicoPay", "缺少商户参数");
            onVerifyCallback("11001");
        }
    }

    /**
     * Replaces all three merchant values with the caller's, including an empty secret, then runs
     * the same check as the Context overload.
     */
    public void merchantVerification(String mAppId, String mMerchantId, String mAppSecret) {
        this.mMerchantId = mMerchantId;
        this.mAppId = mAppId;
        this.mAppSecret = mAppSecret;

        if (!TextUtils.isEmpty(this.mMerchantId) && !TextUtils.isEmpty(this.mAppId) && !TextUtils.isEmpty(this.mAppSecret)) {
            PayRequester.getInstance(mContext).init(this.mAppId, this.mMerchantId, this.mAppSecret);
            onVerifyCallback("11000");// 商户验证成功
        } else {
            LogUtils.d("PicoPay", "缺少商户参数");
            onVerifyCallback("11001");
        }
    }

    /**
     * 设置商户支付秘钥
     *
     * @param context
     * @param payKey
     */
    public void setAppPayKey(Context context, String payKey) {
        // The key is only stored; it is used by the next merchant check.
        this.mAppSecret = payKey;
    }

    public String getAppSecret() {
        return mAppSecret;
    }

    /**
     * 支付请求
     *
     * @param token  token
     * @param openId openId
     * @param order  payOrder
     */
    public void payOrder(final String token, String openId, PayOrder order) {
        // Checks run in order: merchant verified, then token non-empty, then order non-null. The
        // first that fails sends its code to callBack and stops.
        if (!mIsVerify) {
            String code = "11003"; //商户认证错误
            if (callBack != null) {
                callBack.callback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }
        if (TextUtils.isEmpty(token)) {
            String code = "10001";// AccessToken错误
            if (callBack != null) {
                callBack.callback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }

        if (order == null) {
            String code = "15000"; //订单为空
            if (callBack != null) {
                callBack.callback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }
        // The order is changed in place to carry the payer's openId before it is sent.
        order.setOpenId(openId);
        LogUtils.d("PicoPay", order.toString());
        // With the UI on, the unified order waits until the validation activity reports through
        // innerCallBack; without it the order is sent at once.
        if (showValidationUI) {
            innerCallBack = new ValidationCallback() {
                @Override
                public void onValidationResult(boolean result) {
                    if (result) {
                        if (showValidationUI) {
                            showLoading(true);
                        }
                        PayRequester.getInstance(mContext).unifiedOrder(token, order);
                    } else {
                        PicoPay.getInstance(mContext).onPayCallBack("14002", "");
                    }
                }
            };
            Intent intent = new Intent();
            // The singleton holds only the application context, so the activity is started from a
            // non-activity context, which needs a new task.
            intent.setClass(mContext.getApplicationContext(), PayValidationSingleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The order's totalFree is passed as a string extra named "sum".
            intent.putExtra("sum", order.getTotalFree() + "");
            mContext.startActivity(intent);
        } else {
            PayRequester.getInstance(mContext).unifiedOrder(token, order);
        }
    }

    public interface ValidationCallback {
        void onValidationResult(boolean result);
    }

    /**
     * 代扣支付请求
     *
     * @param prepayId 预支付订单
     * @param openId   openId
     */
    public void paySingle(final String token, String prepayId, String openId) {
        // This overload pays an existing prepay order. onPayCallBack also calls it to finish an
        // automatic flow once a prepay id arrives.
        if (!mIsVerify) {
            String code = "11003"; //商户认证错误
            if (callBack != null) {
                callBack.callback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }
        if (TextUtils.isEmpty(token)) { //AccessToken错误
            String code = "10001";
            if (callBack != null) {
                callBack.callback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }
        if (TextUtils.isEmpty(prepayId)) {
            String code = "15001";
            if (callBack != null) {
                callBack.callback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }

        if (showValidationUI) {
            showLoading(true);
        }
        PayRequester.getInstance(mContext).requestCallPay(token, prepayId, openId);
    }

    /**
     * 获取余额
     *
     * @param openId   openId
     * @param feeType  feeType
     * @param totalFee totalFee
     */
    public void getBalance(final String token, String openId, String feeType, int totalFee) {
        // Token and openId are checked first, then amount. Failures are reported through
        // onGetBalanceCallback only while isStart is true; otherwise the call returns with no
        // report.
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(openId)) {
            String code = "10001";
            if (isStart) {
                getInstance(mContext).onGetBalanceCallback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }
        // A zero or negative amount, for example totalFee = 0, gives "10002".
        if (totalFee <= 0) {
            String code = "10002";
            if (isStart) {
                getInstance(mContext).onGetBalanceCallback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }
        if (TextUtils.isEmpty(feeType)) {
            feeType = FEE_TYPE;
        }

        if (showValidationUI) {
            showLoading(true);
        }

        // The amount is sent as a decimal string, so 150 becomes "150".
        PayRequester.getInstance(mContext).queryBalance(token, openId, feeType, Integer.toString(totalFee));
    }

    /**
     * 查单
     *
     * @param transactionId transactionId
     */
    public void queryOrders(String transactionId, PaySdkCallBack callBacks) {
        // setCallBack may already have reported a login error. The query runs only if the stored
        // session made isStart true, and it goes by transaction id with an empty order id.
        setCallBack(callBacks);
        if (isStart) {
            queryOrders("", transactionId);
        }
    }

    public void queryOrders(String orderId, String transactionId) {
        if (!mIsVerify) {
            String code = "11003"; //商户认证错误
            if (callBack != null) {
                callBack.callback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }
        // Either id is enough; only both empty gives "15002".
        if (TextUtils.isEmpty(orderId) && TextUtils.isEmpty(transactionId)) {
            String code = "15002"; //交易序号错误
            if (callBack != null) {
                callBack.callback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }
        if (showValidationUI) {
            showLoading(true);
        }
        PayRequester.getInstance(mContext).queryOrder(orderId, transactionId);
    }

    public ValidationCallback getInnerCallBack() {
        return innerCallBack;
    }


    public void pay(PayOrder mOrder, PaySdkCallBack callBacks) {
        setCallBack(callBacks);
        // Kept so the refresh-token callback can retry with the same order.
        order = mOrder;
        if (isStart) {
            // Example: expiresTime 7200 and a token saved at time T make it expired once the clock
            // passes T + 7,200,000 ms.
            if (System.currentTimeMillis() - accessTokenTime > expiresTime * 1000) {//accessToken失效
                isStart = false;
                // isStart is cleared first, so the retried pay call, through setCallBack, runs the
                // full setup and reads the token saved by the refresh.
                refreshTokenAPI();
            } else {
                // 10 days since the refresh token was saved. Past that, the refresh token is not
                // tried and "10003" is sent to the caller.
                if (System.currentTimeMillis() - refreshTokenTime > PicoAccessTokenKeeper.REFRESH_TOKEN_LIFETIME_MS) {
                    isStart = false;
                    onPayCallBack("10003", "");
                } else {
                    // Goes through the four-argument paySingle as a PAYTYPE_ALL flow with the
                    // stored token and openId.
                    paySingle(token, openId, mOrder, PAYTYPE_ALL);
                }
            }
        } else {
            onPayCallBack("10001", "");
        }
    }

    /**
     * Last order of a flow. It is reused by the refresh retry and by the balance-then-order step
     * in onGetBalanceCallback.
     */
    private PayOrder order;

    private void refreshTokenAPI() {
        String appid = Utility.getAppKey(mContext, APP_ID);
        RefreshTokenApi.create(mContext).refreshToken(appid, refreshToken, new RequestListener() {
            @Override
            public void onComplete(String response) {
                // The new token is saved and its save time recorded, then pay starts again with
                // the same order and callback.
                AccessInfo mAccessToken = AccessInfo.parseAccessToken(response);
                PicoAccessTokenKeeper.saveRefreshTokenTime(mContext);
                PicoAccessTokenKeeper.writeAccessToken(mContext, mAccessToken);
                pay(order, callBack);
            }

            @Override
            public void onException(PicoException e) {
                // A failed refresh reaches the caller as "00000" with the looked-up message.
                onPayCallBack("00000", "");
            }
        });
    }


    /**
     * @param token
     * @param openId
     * @param order
     */
    public void pay(String token, String openId, PayOrder order) {
        // Always takes the PAYTYPE_ALL path.
        paySingle(token, openId, order, PAYTYPE_ALL);
    }

    public void paySingle(String token, String openId, PayOrder order, int payType) {
        // isAuto is set only by setCallBack, setCallBackUnity or setAutoPay. Without it the flow
        // stops with "10001", reported only while isStart is true.
        if (!isAuto) {
            DebugLog.log("PicoPay", "请进行初始化设置");
            String code = "10001";
            if (isStart) {
                getInstance(mContext).onGetBalanceCallback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }
        if (order == null) {
            String code = "15000"; //订单为空
            if (callBack != null) {
                callBack.callback(code, (PayRequester.getErrorMessage(code)));
            }
            return;
        }
        DebugLog.log("PicoPay", "进行支付");
        // Token, openId and order are saved with the flag so later callbacks can carry on the same
        // flow.
        this.flag = payType;
        this.token = token;
        this.openId = openId;
        this.order = order;
        // A payType other than PART or ALL records the flag and fields but sends nothing.
        switch (payType) {
            case PAYTYPE_PART:
                payUniteOrderPay(token, openId, order);
                break;
            case PAYTYPE_ALL:
                payUniteBalanceOrderPay(token, openId, order);
                break;
        }
    }

    public boolean getType() {
        // Always true, so in payUniteBalanceOrderPay only an empty pay code picks the balance
        // path.
        return true;
    }

    private void payUniteOrderPay(String accessToken, String openId, PayOrder order) {
        payOrder(accessToken, openId, order);
    }

    private void payUniteBalanceOrderPay(String token, String openId, PayOrder order) {
        // No pay code means the balance is checked for totalFree first. With a pay code, the
        // unified order is placed at once.
        if (TextUtils.isEmpty(order.getPayCode()) || !getType()) {
            LogUtils.d("PicoPay", "Pay by totalFree");
            getBalance(token, openId, order.getFeeType(), order.getTotalFree());
        } else {
            LogUtils.d("PicoPay", "Pay by code");
            payOrder(token, openId, order);
        }
    }

    protected void onPayCallBack(String code, String pre) {
        if (showValidationUI) {
            showLoading(false);
        }
        // This amounts to isAuto, code "13000" and flag PART or ALL. Example: flag 2 and pre "P1"
        // cause a pay request for prepay id "P1" with the saved token and openId.
        if (isAuto && (flag == PAYTYPE_PART && "13000".equals(code) || flag == PAYTYPE_ALL && "13000".equals(code))) {
            this.prepayId = pre;
            paySingle(token, prepayId, openId);
            // flag is cleared only after the prepay payment is sent, so a later "13000" goes to
            // the caller instead of starting another payment.
            flag = -1;
        } else {
            flag = -1; // the result goes to the caller: no paySingle flow continues after it
            if ("13000".equals(code)) {
                this.prepayId = pre;
            }
            if (callBack != null) {
                // A non-empty pre is passed through as the message; otherwise the code's text
                // comes from PayRequester.getErrorMessage.
                callBack.callback(code, (TextUtils.isEmpty(pre)) ? (PayRequester.getErrorMessage(code)) : pre);
            }
        }
    }

    protected void onVerifyCallback(String code) {
        // Success is recorded silently. Any other code goes to callBack, if one is set, with its
        // looked-up message.
        if (code.equals("11000")) {
            mIsVerify = true;
        } else {
            if (callBack != null) {
                callBack.callback(code, (PayRequester.getErrorMessage(code)));
            }
        }
    }

    protected void onGetBalanceCallback(String code, String pre) {
        if (showValidationUI) {
            showLoading(false);
        }
        // In an ALL flow, "12004" continues to the unified order with the saved token, openId and
        // order. Any other code ends the flow and goes to callBack.
        if (isAuto && flag == PAYTYPE_ALL && "12004".equals(code)) {
            payUniteOrderPay(token, openId, order);
        } else {
            flag = -1; // the result goes to the caller: no paySingle flow continues after it
            if (callBack != null) {
                callBack.callback(code, (TextUtils.isEmpty(pre)) ? (PayRequester.getErrorMessage(code)) : pre);
            }
        }
    }

    /**
     * Hides the progress dialog and passes the exception text to exceptionCallBack instead of the
     * code callback.
     */
    protected void onExceptionCallBack(String exception) {
        if (showValidationUI) {
            showLoading(false);
        }
        if (callBack != null) {
            callBack.exceptionCallBack(exception);
        }
    }

    /**
     * Query results never chain to another step; the message falls back to the looked-up text when
     * msg is empty.
     */
    protected void onQueryOrderCallback(final String code, String msg) {
        if (showValidationUI) {
            showLoading(false);
        }
        if (callBack != null) {
            callBack.callback(code, (TextUtils.isEmpty(msg)) ? (PayRequester.getErrorMessage(code)) : msg);
        }
    }
}
