package com.cyvarel.loginpaysdk.pay;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.AsyncPicoRunner;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.utils.LogUtils;
import com.cyvarel.loginpaysdk.utils.NetWorkHelper;
import com.cyvarel.loginpaysdk.utils.RandomUtil;
import com.cyvarel.loginpaysdk.utils.Utility;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayRequester
{
    static String baseUrl = "http://payment.vrshop.example";
    private Context context;
    private static PayRequester instance;
    private static Map<String, String> errorCodeNames = new HashMap(50);
    private String appId,mchId,appKey;

    private PayRequester(Context context)
    {
        this.context = context.getApplicationContext();
    }
    
    public static void setBaseUrl(String url)
    {
        baseUrl = url;
    }
    
    protected static PayRequester getInstance(Context context)
    {

        if (instance == null)
        {
            instance = new PayRequester(context);
        }
        return instance;
    }
    
    protected void init(String appId,String mchId,String appKey)
    {
        this.appId = appId;
        this.mchId = mchId;
        this.appKey = appKey;
    }
    
    protected void callPay(String token,String prepayId,String openId)
    {
        PicoParameters params = new PicoParameters("");
        params.put("app_id", appId);
        params.put("mch_id", mchId);
        params.put("open_id", openId);
        params.put("token", token);
        params.put("prepay_id", prepayId);
        params.put("nonce_str", RandomUtil.generateString(32));
        params.put("timestamp", Utility.getTime());
        AsyncPicoRunner request = new AsyncPicoRunner(context);
        request.requestAsync(this.baseUrl + "/callpay", params, "POST", new PayListener());
    }

    void unifiedOrder(String token, PayOrder payOrder)
    {
        PicoParameters params = new PicoParameters("");
        params.put("app_id", appId);
        params.put("mch_id", mchId);
        params.put("token", token);
        params.put("nonce_str", RandomUtil.generateString(32));
        params.put("out_trade_no", payOrder.getBusinessOrder());
        params.put("terminal_ip", NetWorkHelper.getLocalHostIp());
        params.put("timestamp", Utility.getTime());
        if (!TextUtils.isEmpty(payOrder.getPayCode())){
            params.put("pay_code", payOrder.getPayCode());
        }else {
            params.put("total_fee", payOrder.getTotalFree());
        }

        if(!TextUtils.isEmpty(payOrder.getSubject())) {
            params.put("subject", payOrder.getSubject());
        }

        params.put("trade_type", "PCoin");
        if(!TextUtils.isEmpty(payOrder.getBody()))
            params.put("body", payOrder.getBody());
        if(!TextUtils.isEmpty(payOrder.getNotifyUrl()))
            params.put("notify_url", payOrder.getNotifyUrl());
        if(!TextUtils.isEmpty(payOrder.getTerminalType()))
            params.put("terminal_type", payOrder.getTerminalType());
        if(!TextUtils.isEmpty(payOrder.getDetail()))
            params.put("detail", payOrder.getDetail());
        if(!TextUtils.isEmpty(payOrder.getAttach()))
            params.put("attach", payOrder.getAttach());
        if(!TextUtils.isEmpty(payOrder.getTimeStart()))
            params.put("time_start", payOrder.getTimeStart());
        if(!TextUtils.isEmpty(payOrder.getTimeExpire()))
            params.put("time_expire", payOrder.getTimeExpire());
        if(!TextUtils.isEmpty(payOrder.getGoodsTag()))
            params.put("goods_tag", payOrder.getGoodsTag());
        if(!TextUtils.isEmpty(payOrder.getFeeType()))
            params.put("fee_type", payOrder.getFeeType());

        AsyncPicoRunner request = new AsyncPicoRunner(context);
        request.requestAsync(this.baseUrl + "/unifiedorder", params, "POST", new UnifiedOrderListener());


    }

    protected void queryBalance(String token,String openId, String feeType, String totalFee){
        String uniqId = "abcdefg";
        PicoParameters params = new PicoParameters("");
        params.put("app_id", appId);
        params.put("mch_id", mchId);
        params.put("open_id", openId);
        params.put("uniqid", uniqId);
        params.put("token", token);
        params.put("fee_type", feeType);
        params.put("total_fee", totalFee);
        params.put("nonce_str", RandomUtil.generateString(32));
        params.put("timestamp", Utility.getTime());
        AsyncPicoRunner request = new AsyncPicoRunner(context);
        request.requestAsync(this.baseUrl + "/balancequery", params, "POST", new BalanceQueryListener());

    }

   
    private boolean isResultSuccess(JSONObject jObject){
        String retCode = jObject.optString("ret_code");//ret_code为SUCCESS时再去判断result_code
        if ("SUCCESS".equals(retCode)) {
            String resultCode = jObject.optString("result_code");
            if ("SUCCESS".equals(resultCode)) {
                if (Utility.validateSign(context, jObject)) {
                    return true;
                } else {
                    PicoPay.getInstance(context).onPayCallBack("14001", PayRequester.getErrorMessage("14001"));
                    Log.e("PicoPayUtils", "decodeResult,signature error, Unknown data source !!!");
                }
            }
        } else {
            String subCode = jObject.optString("sub_code");
            String subMsg = jObject.optString("sub_msg");
            LogUtils.w("PicoPayUtils", "code= " + subCode + ",msg=" + subMsg);
        }
        return false;
    }

    void queryOrder(String tradeNo, String outTradeNo)
    {
        PicoParameters params = new PicoParameters("");
        params.put("app_id", appId);
        params.put("mch_id", mchId);
        params.put("nonce_str", RandomUtil.generateString(32));
        params.put("timestamp", Utility.getTime());
        if (!TextUtils.isEmpty(tradeNo)){
            params.put("trade_no", tradeNo);
        }
        if (!TextUtils.isEmpty(outTradeNo)){
            params.put("out_trade_no", outTradeNo);
        }
        AsyncPicoRunner request = new AsyncPicoRunner(context);
        request.requestAsync(this.baseUrl + "/orderquery", params, "POST", new OrderQueryListener());
    }

    private class OrderQueryListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            String message = "";
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    String errorCode = "";
                    if (isResultSuccess(jObject)) {
                        errorCode = "13000";
                        jObject.remove("ret_code");
                        jObject.remove("ret_msg");
                        jObject.remove("sub_code");
                        jObject.remove("sub_msg");
                        jObject.remove("signature");

                        message = jObject.toString();
                    }else {

                            String subCode = jObject.optString("sub_code");
                        if ("ORDER_NOT_EXIST".equals(subCode)){//订单不存在
                            errorCode = "13006";
                        } else {
                                errorCode = filterServiceError(subCode);

                        }
                    }
                    if(PicoPay.isStart) {
                        PicoPay.getInstance(context).onQueryOrderCallback(errorCode, message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    PicoPay.getInstance(context).onPayCallBack("14001",PayRequester.getErrorMessage("14001"));
                }
            }
        }

        @Override
        public void onException(PicoException e) {
            PicoPay.getInstance(context).onPayCallBack("",PayRequester.getErrorMessage(""));
        }
    };

    private class BalanceQueryListener  implements RequestListener {

        @Override
        public void onComplete(String response) {
            String errorCode = "";
            String message = "";
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    if (isResultSuccess(jObject)) {
                        if ("Y".equals(jObject.optString("balance_res"))) {
                            errorCode = "12004";
                        } else {
                            errorCode = "12003";
                        }
                    } else {
                        if("N".equals(jObject.optString("balance_res"))){
                            errorCode = "12003";
                        }else if("NO_DATA".equals(jObject.optString("sub_code"))){
                            errorCode = "12004";
                        }else{
                            String subCode = filterServiceError(jObject.optString("sub_code"));
                            errorCode = subCode;
                        }
                    }
                    if(PicoPay.isStart) {
                        PicoPay.getInstance(context).onGetBalanceCallback(errorCode, message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    PicoPay.getInstance(context).onPayCallBack("14001",PayRequester.getErrorMessage("14001"));
                }
            }

        }

        @Override
        public void onException(PicoException e) {
            PicoPay.getInstance(context).onPayCallBack("",PayRequester.getErrorMessage(""));
        }
    };

    private class UnifiedOrderListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            String message = "";
            if (!TextUtils.isEmpty(response)) {
                try {

                    JSONObject jObject = new JSONObject(response);
                    String errorCode = "";
                    if (isResultSuccess(jObject)) {
                            errorCode = "13005";
                            message = jObject.optString("prepay_id");

                    }else {

                        String subCode = jObject.optString("sub_code");
                        if ("ORDER_EXIST".equals(subCode)){//订单已经存在
                            errorCode = "12007";
                        }else if ("PAY_CODE_NOT_EXIST".equals(subCode)){//代币券不存在
                            errorCode = "12008";
                        }else {
                            errorCode = filterServiceError(subCode);

                        }
                    }
                    if(PicoPay.isStart) {
                        PicoPay.getInstance(context).onPayCallBack(errorCode, message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    PicoPay.getInstance(context).onPayCallBack("14001",PayRequester.getErrorMessage("14001"));
                }
            }
        }

        @Override
        public void onException(PicoException e) {
            PicoPay.getInstance(context).onPayCallBack("",PayRequester.getErrorMessage(""));
        }
    }
    private class PayListener implements RequestListener {

        @Override
        public void onComplete(String response) {
            String message = "";
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject jObject = new JSONObject(response);
                    String errorCode = "";
                    if (isResultSuccess(jObject)) {
                        errorCode = "12000";
                    }else {
                        String subCode = jObject.optString("sub_code");
                        if ("ORDER_EXIST".equals(subCode)){//订单已经存在了
                            errorCode = "12007";
                        }else if ("PAY_CODE_EXIST".equals(subCode)){//代币券已存在
                            errorCode = "12009";
                        }else {
                            Log.w("PicoPayUtils", "onComplete# Pay is failure");
                            errorCode = filterServiceError(subCode);

                        }
                    }
                    if(PicoPay.isStart) {
                        PicoPay.getInstance(context).onPayCallBack(errorCode, message);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    PicoPay.getInstance(context).onPayCallBack("14001",PayRequester.getErrorMessage("14001"));
                }
            }

        }
        @Override
        public void onException(PicoException e) {
            PicoPay.getInstance(context).onPayCallBack("",PayRequester.getErrorMessage(""));
        }
    };

    static String buildConsumeTip(String payAmt)
    {
        return "你将消费" + payAmt + "游戏币";
    }

    // Maps a PayConstant value to the name of the field that holds it.
    static String getErrorMessage(String errorCode)
    {
        if (errorCodeNames.size() <= 0)
        try {
            Field[] declaredFields = PayConstant.class.getDeclaredFields();
            for (Field field : declaredFields) {
                errorCodeNames.put(String.valueOf(field.get(null)), field.getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorCodeNames.get(errorCode);
    }
    static String filterServiceError(String code)
    {
        Log.w("PicoPayUtils", "serviceErrorCodeFilter# Error Code：" + code);
        if ("LACK_PARAMS".equals(code)
                ||"APP_ID_NOT_EXIST".equals(code)
                ||"APP_ID_MCHID_NOT_MATCH".equals(code)){//缺少参数
            code = "15003";

        } else if (    "SIGNERROR".equals(code)
                ||"TIMESTAMP_ERROR".equals(code)
                ||"SYSTEMERROR".equals(code)
                ||"NOAUTH".equals(code)){
            code = "15001";
        } else if ("NO_DATA".equals(code)
                || "NOTENOUGH".equals(code)) {//余额不足
            code = "12003";
        }
        return  code;
    }

}
