/*
 * Holds the result of an order query, filled from one JSON object by init. The safe way in is
 * build, which first runs jsonFormat and returns null unless the text is a braced JSON object; the
 * public constructor skips that check and calls init directly. Missing keys leave strings empty,
 * pay_time 0 and the amounts NaN.
 */
package com.cyvarel.loginpaysdk.pay.model;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryOrder {

    private String trade_no;

    private String open_id;

    private double coupon_fee;

    private String fee_type;

    private long pay_time;

    private String nonce_str;

    private String out_trade_no;

    private String trade_status;

    private String trade_type;

    private String mch_id;

    /**
     * NaN, not 0, when "total_fee" is absent, so tests such as total_fee > 0 or total_fee == 0 are
     * both false for a missing amount.
     */
    private double total_fee;

    private String app_id;

    private String sub_code;
    
    private double receipt_fee;
    
    private double buyer_pay_fee;
    
    /**
     * Does not reject bad input: a malformed string only prints a stack trace in init and leaves
     * every field at its Java default, null for strings and 0 for numbers.
     */
    public QueryOrder(String queryOrder){
        init(queryOrder);
    }

    /**
     * Parses the text twice, once in jsonFormat to check it and once in init to read it; returns
     * null for null, non-object or malformed input.
     */
    public static QueryOrder build(String s){
        if(QueryOrder.jsonFormat(s)) {
            return new QueryOrder(s);
        }
        return null;
    }
    
    private static boolean jsonFormat(String s){
        // The prefix and suffix test is literal, so " {}" with a leading space or a JSON array
        // like "[1]" is rejected before any parsing.
        if (s != null && s.startsWith("{") && s.endsWith("}")) {
            try {
                new JSONObject(s);
                return true;
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }


    public String getTrade_no() {
        return trade_no;
    }

    public void setTrade_no(String trade_no) {
        this.trade_no = trade_no;
    }

    public String getOpen_id() {
        return open_id;
    }

    public void setOpen_id(String open_id) {
        this.open_id = open_id;
    }

    public double getCoupon_fee() {
        return coupon_fee;
    }

    public void setCoupon_fee(double coupon_fee) {
        this.coupon_fee = coupon_fee;
    }

    public String getFee_type() {
        return fee_type;
    }

    public void setFee_type(String fee_type) {
        this.fee_type = fee_type;
    }

    public long getPay_time() {
        return pay_time;
    }

    public void setPay_time(long pay_time) {
        this.pay_time = pay_time;
    }

    public String getNonce_str() {
        return nonce_str;
    }

    public void setNonce_str(String nonce_str) {
        this.nonce_str = nonce_str;
    }

    public String getOut_trade_no() {
        return out_trade_no;
    }

    public void setOut_trade_no(String out_trade_no) {
        this.out_trade_no = out_trade_no;
    }

    public String getTrade_status() {
        return trade_status;
    }

    public void setTrade_status(String trade_status) {
        this.trade_status = trade_status;
    }

    public String getTrade_type() {
        return trade_type;
    }

    public void setTrade_type(String trade_type) {
        this.trade_type = trade_type;
    }

    public String getMch_id() {
        return mch_id;
    }

    public void setMch_id(String mch_id) {
        this.mch_id = mch_id;
    }

    public double getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(double total_fee) {
        this.total_fee = total_fee;
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getSub_code() {
        return sub_code;
    }

    public void setSub_code(String sub_code) {
        this.sub_code = sub_code;
    }

    public double getReceipt_fee()
    {
        return receipt_fee;
    }

    public void setReceipt_fee(double receipt_fee)
    {
        this.receipt_fee = receipt_fee;
    }

    public double getBuyer_pay_fee()
    {
        return buyer_pay_fee;
    }

    public void setBuyer_pay_fee(double buyer_pay_fee)
    {
        this.buyer_pay_fee = buyer_pay_fee;
    }

    /**
     * Public, so it can be called again to overwrite every field; if the new text is malformed,
     * the JSONObject constructor throws before any setter runs and the earlier values stay.
     */
    public void init(String s) {
        try {
            JSONObject jObj = new JSONObject(s);
            setApp_id(jObj.optString("app_id"));
            // optDouble returns NaN for a missing or non-numeric key, which is why the amount
            // fields can hold NaN after a successful parse.
            setBuyer_pay_fee(jObj.optDouble("buyer_pay_fee"));
            setTrade_no(jObj.optString("trade_no"));
            setOpen_id(jObj.optString("open_id"));
            setCoupon_fee(jObj.optDouble("coupon_fee"));
            setFee_type(jObj.optString("fee_type"));
            // optLong returns 0 when "pay_time" is missing, so 0 here means no value was given.
            setPay_time(jObj.optLong("pay_time"));
            setNonce_str(jObj.optString("nonce_str"));
            setOut_trade_no(jObj.optString("out_trade_no"));
            setTrade_status(jObj.optString("trade_status"));
            setTrade_type(jObj.optString("trade_type"));
            setMch_id(jObj.optString("mch_id"));
            setTotal_fee(jObj.optDouble("total_fee"));
            setReceipt_fee(jObj.optDouble("receipt_fee"));
            setSub_code(jObj.optString("sub_code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints every field, including the NaN amounts as "NaN" and empty strings as ''.
     */
    @Override
    public String toString() {
        return "QueryOrder{" +
                "trade_no='" + trade_no + '\'' +
                ", open_id='" + open_id + '\'' +
                ", coupon_fee=" + coupon_fee +
                ", fee_type='" + fee_type + '\'' +
                ", pay_time=" + pay_time +
                ", nonce_str='" + nonce_str + '\'' +
                ", out_trade_no='" + out_trade_no + '\'' +
                ", trade_status='" + trade_status + '\'' +
                ", trade_type='" + trade_type + '\'' +
                ", mch_id='" + mch_id + '\'' +
                ", total_fee=" + total_fee +
                ", app_id='" + app_id + '\'' +
                ", sub_code='" + sub_code + '\'' +
                ", receipt_fee=" + receipt_fee +
                ", buyer_pay_fee=" + buyer_pay_fee +
                '}';
    }
}
