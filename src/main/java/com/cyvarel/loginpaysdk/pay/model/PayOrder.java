/*
 * Turns a JSON payment request into a PayOrder and holds the fields of a payment order as plain
 * strings. Callers go through either parse method: the String form parses the text and hands the
 * JSONObject to the second form. That form logs the input, copies a fixed set of keys into a new
 * instance and adds the local IP from NetWorkHelper. The amount is stored only if it passes
 * PATTERN through matchNum, and getTotalFree turns it into an int on every read. Every other field
 * stays null until its setter is called.
 */
package com.cyvarel.loginpaysdk.pay.model;

import android.text.TextUtils;

import com.cyvarel.loginpaysdk.utils.LogHelper;
import com.cyvarel.loginpaysdk.utils.NetWorkHelper;
import com.cyvarel.loginpaysdk.utils.RandomUtil;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrder
{
    private String picoTradeOrder;
    private String businessOrder;
    /**
     * Each new PayOrder gets its own value from RandomUtil when it is built, so two orders made by
     * parse do not share a nonce unless setNonceStr overrides it.
     */
    private String nonceStr = RandomUtil.generateString(32);
    private String terminalType;
    private String openId;
    private String deveiceId;
    private String subject;
    private String body;
    private String detail;
    private String attach;
    /**
     * Kept exactly as the text that passed PATTERN; stays null when the "total" key is missing,
     * empty or rejected, and getTotalFree maps that null to 0.
     */
    private String totalFree;
    private String terminalIp;
    private String timeStart;
    private String timeExpire;
    private String goodsTag;
    private String notifyUrl;
    private String returnUrl;
    private String tradeType;
    private String limitPay;
    private String accountId;
    private String prepayId;
    private String feeType;
    private String payCode;
    private String openID;

    /**
     * Used with Matcher.matches, so the whole string must fit one branch: an unsigned decimal with
     * no leading zero ("12.50"), zero point digits ("0.5"), a whole number with no leading zero
     * ("100"), or "0" alone; "-5", "01", "1." and ".5" all fail.
     */
    public static final String PATTERN = "^[1-9]\\d*\\.\\d+|^0\\.\\d*[0-9]\\d*|^[1-9]\\d*|0$";

    /**
     * Returns null after printing the stack trace when the text is not a valid JSON object, so
     * callers must check for null before use.
     */
    public static PayOrder parse(String params){
        try{
            return parse(new JSONObject(params));
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Missing keys come back from optString as "", not null, so string fields filled here are
     * empty rather than null when absent; only totalFree can stay null.
     */
    public static PayOrder parse(JSONObject obj)
    {

        if(null == obj) return null;
        
        LogHelper.log("Payorder json", obj.toString());
        PayOrder order = new PayOrder();

        order.setSubject(obj.optString("subject"));
        order.setBody(obj.optString("body"));
        order.setBusinessOrder(obj.optString("order_id"));
        String totalFeeStr = obj.optString("total");

        // A rejected amount is dropped without any error, so an order with "total": "-3" or "abc"
        // still parses and reads back a total of 0.
        if(!TextUtils.isEmpty(totalFeeStr) && matchNum(PATTERN, totalFeeStr)){
            order.setTotalFree(totalFeeStr);
        }
        
        order.setPayCode(obj.optString("pay_code"));

        // The terminal IP comes from this device at parse time, not from the JSON, so parsing the
        // same JSON on two devices can give different values.
        order.setTerminalIp(NetWorkHelper.getLocalHostIp());

        order.setGoodsTag(obj.optString("goods_tag"));
        order.setNotifyUrl(obj.optString("notify_url"));

        order.setTradeType(obj.optString("trade_type"));
        order.setFeeType(obj.optString("fee_type"));
        return order;
    }
    @Override
    public String toString()
    {
        // Shows only six fields, so the nonce, IP and trade type never appear in logs built from
        // this.
        return "PayOrder{" + "subject='"
                + subject + '\'' + ", body='" + body + '\'' + ", totalFree="
                + totalFree + ", payCode=" + payCode + ", notifyUrl='"
                + notifyUrl + '\'' + ", businessOrder='"
                + businessOrder + '\'' + '}';
    }
    public boolean isConsistant(PayOrder order)
    {
        return true;
    }
    
    public String getPicoTradeOrder()
    {
        return picoTradeOrder;
    }
    public void setPicoTradeOrder(String picoTradeOrder)
    {
        this.picoTradeOrder = picoTradeOrder;
    }
    public String getBusinessOrder()
    {
        return businessOrder;
    }
    public void setBusinessOrder(String businessOrder)
    {
        this.businessOrder = businessOrder;
    }
    public String getNonceStr()
    {
        return nonceStr;
    }
    public void setNonceStr(String nonceStr)
    {
        this.nonceStr = nonceStr;
    }
    public String getTerminalType()
    {
        return terminalType;
    }
    public void setTerminalType(String terminalType)
    {
        this.terminalType = terminalType;
    }
    public String getOpenId()
    {
        return openId;
    }
    public void setOpenId(String openId)
    {
        this.openId = openId;
    }
    public String getDeveiceId()
    {
        return deveiceId;
    }
    public void setDeveiceId(String deveiceId)
    {
        this.deveiceId = deveiceId;
    }
    public String getSubject()
    {
        return subject;
    }
    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    public String getBody()
    {
        return body;
    }
    public void setBody(String body)
    {
        this.body = body;
    }
    public String getDetail()
    {
        return detail;
    }
    public void setDetail(String detail)
    {
        this.detail = detail;
    }
    public String getAttach()
    {
        return attach;
    }
    public void setAttach(String attach)
    {
        this.attach = attach;
    }
    /**
     * The total as a whole amount; 0 when the order has none that reads as a number.
     */
    public int getTotalFree()
    {
        // The cast drops the fraction, so "12.99" gives 12 and "0.5" gives 0; values above
        // Integer.MAX_VALUE become Integer.MAX_VALUE under Java narrowing rules, and a null
        // totalFree makes parseDouble throw, which lands in the catch.
        try {
            return (int) Double.parseDouble(totalFree);
        } catch (RuntimeException e) {
            return 0;
        }
    }
    public void setTotalFree(String totalFree)
    {
        this.totalFree = totalFree;
    }
    public String getTerminalIp()
    {
        return terminalIp;
    }
    public void setTerminalIp(String terminalIp)
    {
        this.terminalIp = terminalIp;
    }
    public String getTimeStart()
    {
        return timeStart;
    }
    public void setTimeStart(String timeStart)
    {
        this.timeStart = timeStart;
    }
    public String getTimeExpire()
    {
        return timeExpire;
    }
    public void setTimeExpire(String timeExpire)
    {
        this.timeExpire = timeExpire;
    }
    public String getGoodsTag()
    {
        return goodsTag;
    }
    public void setGoodsTag(String goodsTag)
    {
        this.goodsTag = goodsTag;
    }
    public String getNotifyUrl()
    {
        return notifyUrl;
    }
    public void setNotifyUrl(String notifyUrl)
    {
        this.notifyUrl = notifyUrl;
    }
    public String getReturnUrl()
    {
        return returnUrl;
    }
    public void setReturnUrl(String returnUrl)
    {
        this.returnUrl = returnUrl;
    }
    public String getTradeType()
    {
        return tradeType;
    }
    public void setTradeType(String tradeType)
    {
        this.tradeType = tradeType;
    }
    public String getLimitPay()
    {
        return limitPay;
    }
    public void setLimitPay(String limitPay)
    {
        this.limitPay = limitPay;
    }
    public String getAccountId()
    {
        return accountId;
    }
    public void setAccountId(String accountId)
    {
        this.accountId = accountId;
    }
    public String getPrepayId()
    {
        return prepayId;
    }
    public void setPrepayId(String prepayId)
    {
        this.prepayId = prepayId;
    }
    public String getFeeType()
    {
        return feeType;
    }
    public void setFeeType(String feeType)
    {
        this.feeType = feeType;
    }

    /**
     * Compiles the pattern anew on each call and needs the whole value to match, not just a
     * prefix.
     */
    public static boolean matchNum(String rex, String value) {
        return Pattern.compile(rex).matcher(value).matches();
    }

    public String getPayCode()
    {
        return payCode;
    }

    public void setPayCode(String payCode)
    {
        this.payCode = payCode;
    }

    public String getOpenID()
    {
        return openID;
    }

    public void setOpenID(String openID)
    {
        this.openID = openID;
    }
    
}
