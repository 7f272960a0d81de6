/*
 * Builds and sends the payment server's signed-style requests (create order, launch payment,
 * balance query, order query) and turns each JSON reply into a result code that is handed back to
 * PicoPay. A single PayRequester holds the app_id and mch_id given to init, and every request
 * method reads them, so init must run before any request. Each request method fills a
 * PicoParameters map, adds a fresh nonce and timestamp, and posts it to baseUrl plus an endpoint
 * path through a new AsyncPicoRunner. Its listener parses the reply, checks it with
 * isResponseValid, picks a code (for example "13000" or "12001"), and calls PicoPay only while
 * PicoPay.isStart is true.
 */
package com.cyvarel.loginpaysdk.pay;

import android.content.Context;
import android.text.TextUtils;

import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.AsyncPicoRunner;
import com.cyvarel.loginpaysdk.net.PicoParameters;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.utils.LogUtils;
import com.cyvarel.loginpaysdk.utils.NetWorkHelper;
import com.cyvarel.loginpaysdk.utils.RandomUtil;
import com.cyvarel.loginpaysdk.utils.Utility;

import org.json.JSONObject;

/**
 * pay请求转发器
 */
public class PayRequester {
	/**
	 * Shared by all instances; each request appends a path that begins with "/", so a value passed
	 * to setBaseUrl should not end with a slash.
	 */
	protected static String baseUrl = "http://payment.example";
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static PayRequester instance;
	/**
	 * These stay null until init runs, and each request method reads appId and mchId into every
	 * request.
	 */
	private String appId;
	private String mchId;
	private String signKey;
	/**
	 * Application context, handed to every AsyncPicoRunner, to Utility.validateSign and to
	 * PicoPay.getInstance.
	 */
	private Context context;

	/**
	 * Stores the application context rather than the caller's, so the long-lived singleton does
	 * not keep an Activity reachable.
	 */
	private PayRequester(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Only later requests see the new value, because each request method reads baseUrl when it
	 * builds its URL.
	 */
	public static void setBaseUrl(String baseUrl) {
		PayRequester.baseUrl = baseUrl;
	}

	/**
	 * The context matters only on the first call; later calls return the existing instance and
	 * ignore their argument.
	 */
	protected static PayRequester getInstance(Context context) {
		if (instance == null) {
			instance = new PayRequester(context);
		}
		return instance;
	}
	//初始化
	protected void init(String appId, String mchId, String signKey) {
		// Overwrites any earlier values, so calling init again switches the credentials for all
		// later requests.
		this.appId = appId;
		this.mchId = mchId;
		this.signKey = signKey;
	}

	/**
	 * Sends prepayId as prepay_id, the same field that UnifiedOrderListener reads from the
	 * create-order reply. The reply goes to PayCallListener.
	 */
	protected void requestCallPay(String token, String prepayId, String openId) {
		PicoParameters parameters = new PicoParameters("");
		parameters.put("app_id", appId);
		parameters.put("mch_id", mchId);
		parameters.put("open_id", openId);
		parameters.put("token", token);
		parameters.put("prepay_id", prepayId);
		// A new 32-character nonce and a current timestamp are made for every request, so no two
		// calls share a nonce.
		parameters.put("nonce_str", RandomUtil.generateString(32));
		parameters.put("timestamp", Utility.getDate());

		AsyncPicoRunner runner = new AsyncPicoRunner(context);
		runner.requestAsync(baseUrl + "/callpay", parameters, "POST", new PayCallListener());
	}

	/**
	 * 获取prepayId 支持派币支付
	 */
	protected void unifiedOrder(String token, PayOrder payOrder) {
		// Always sends trade_type "PCoin". Optional PayOrder fields are added only when
		// TextUtils.isEmpty is false, so both null and "" leave the key out.
		PicoParameters parameters = new PicoParameters("");
		parameters.put("app_id", appId);
		parameters.put("mch_id", mchId);
		parameters.put("token", token);
		parameters.put("nonce_str", RandomUtil.generateString(32));
		parameters.put("out_trade_no", payOrder.getBusinessOrder());
		parameters.put("terminal_ip", NetWorkHelper.getLocalHostIp());
		parameters.put("timestamp", Utility.getDate());
		// pay_code wins over total_fee. For example, a payCode of "" with getTotalFree() of 100
		// sends total_fee "100". A payCode of "A1" sends only pay_code. If the code is empty and
		// the fee is 0 or less, neither key is sent.
		if (!TextUtils.isEmpty(payOrder.getPayCode())) {
			parameters.put("pay_code", payOrder.getPayCode());
		} else if (payOrder.getTotalFree() > 0) {
			parameters.put("total_fee", payOrder.getTotalFree() + "");
		}
		if (!TextUtils.isEmpty(payOrder.getSubject())) {
			parameters.put("subject", payOrder.getSubject());
		}
		//当前只支持PCoin 支付
		parameters.put("trade_type", "PCoin");
		if (!TextUtils.isEmpty(payOrder.getBody())) {
			parameters.put("body", payOrder.getBody());
		}
		if (!TextUtils.isEmpty(payOrder.getNotifyUrl())) {
			parameters.put("notify_url", payOrder.getNotifyUrl());
		}
		if (!TextUtils.isEmpty(payOrder.getTerminalType())) {
			parameters.put("terminal_type", payOrder.getTerminalType());
		}
		if (!TextUtils.isEmpty(payOrder.getDetail())) {
			parameters.put("detail", payOrder.getDetail());
		}
		if (!TextUtils.isEmpty(payOrder.getAttach())) {
			parameters.put("attach", payOrder.getAttach());
		}
		if (!TextUtils.isEmpty(payOrder.getTimeStart())) {
			parameters.put("time_start", payOrder.getTimeStart());
		}
		if (!TextUtils.isEmpty(payOrder.getTimeExpire())) {
			parameters.put("time_expire", payOrder.getTimeExpire());
		}
		if (!TextUtils.isEmpty(payOrder.getGoodsTag())) {
			parameters.put("goods_tag", payOrder.getGoodsTag());
		}
		if (!TextUtils.isEmpty(payOrder.getFeeType())) {
			parameters.put("fee_type", payOrder.getFeeType());
		}

		AsyncPicoRunner runner = new AsyncPicoRunner(context);
		// The result reaches PicoPay.onPayCallBack, the same callback the pay-launch reply uses,
		// so the receiver tells them apart by code ("13000" here, "12000" there).
		runner.requestAsync(baseUrl + "/unifiedorder", parameters, "POST", new UnifiedOrderListener());
	}

	/**
	 * 查询余额
	 */
	protected void queryBalance(String token, String openId, String feeType, String price) {
		// The price is passed through as total_fee unchanged. BalanceQueryListener turns the reply
		// into "12004" or "12003", or into the server's sub_code.
		PicoParameters parameters = new PicoParameters("");
		parameters.put("app_id", appId);
		parameters.put("mch_id", mchId);
		parameters.put("open_id", openId);
		parameters.put("uniqid", "abcdefg");
		parameters.put("token", token);
		parameters.put("fee_type", feeType);
		parameters.put("total_fee", price);
		parameters.put("nonce_str", RandomUtil.generateString(32));
		parameters.put("timestamp", Utility.getDate());

		AsyncPicoRunner runner = new AsyncPicoRunner(context);
		runner.requestAsync(baseUrl + "/balancequery", parameters, "POST", new BalanceQueryListener());
	}

	/**
	 * 验证返回结果是否成功
	 */
	protected boolean isResponseValid(JSONObject jsonObject) {
		// Returns true only when ret_code and result_code are both "SUCCESS" and
		// Utility.validateSign accepts the object. optString returns "" for a missing key, so a
		// missing code counts as failure.
		String ret_code = jsonObject.optString("ret_code");
		if ("SUCCESS".equals(ret_code)) {
			String result_code = jsonObject.optString("result_code");
			if ("SUCCESS".equals(result_code)) {
				//验证签名
				if (Utility.validateSign(context,jsonObject)) {
					return true;
				} else {
					// A reply that claims success but fails the signature check also raises
					// PicoPay's exception callback, then falls through and returns false.
					PicoPay.getInstance(context).onExceptionCallBack("未知数据来源");
				}
			}
		} else {
			// Logs only when ret_code is not "SUCCESS"; a result_code failure under a successful
			// ret_code returns false without logging.
			String sub_code = jsonObject.optString("sub_code");
			String sub_msg = jsonObject.optString("sub_msg");
			LogUtils.d("PicoPayUtils", "code= " + sub_code + ",msg=" + sub_msg);
		}
		return false;
	}

	/**
	 * 查询订单orderquery
	 */
	protected void queryOrder(String trade_no, String out_trade_no) {
		// Either id, or both, may be given; if both are empty, neither key is sent.
		PicoParameters parameters = new PicoParameters("");
		parameters.put("app_id", appId);
		parameters.put("mch_id", mchId);
		parameters.put("nonce_str", RandomUtil.generateString(32));
		parameters.put("timestamp", Utility.getDate());
		if (!TextUtils.isEmpty(trade_no)) {
			parameters.put("trade_no", trade_no);
		}
		if (!TextUtils.isEmpty(out_trade_no)) {
			parameters.put("out_trade_no", out_trade_no);
		}

		AsyncPicoRunner runner = new AsyncPicoRunner(context);
		runner.requestAsync(baseUrl + "/orderquery", parameters, "POST", new OrderQueryListener());
	}

	public static String getConsumeTip(String price) {
		// Uses Java string concatenation, so a null price appears in the text as "null".
		return "你将消费" + price + "游戏币";
	}

	/**
	 * 获取信息码对应的文字提示，未知的信息码原样返回
	 */
	public static String getErrorMessage(String code) {
		// Maps a result code from the listeners or the server to its text. For example, "12003"
		// gives the insufficient-coins text, a null code gives "", and an unknown code such as
		// "99999" is returned as is.
		String msg = "";
		if (code == null) {
			msg = "";
		} else if (code.equals("00000")) {
			msg = "网络异常";
		} else if (code.equals("10000")) {
			msg = "登录成功";
		} else if (code.equals("10001")) {
			msg = "用户未登陆";
		} else if (code.equals("10003")) {
			msg = "登陆过期，请重新登陆";
		} else if (code.equals("10002")) {
			msg = "请输入正确金额或商品码";
		} else if (code.equals("11000")) {
			msg = "商户验证成功";
		} else if (code.equals("11001")) {
			msg = "商户验证失败";
		} else if (code.equals("11002")) {
			msg = "用户参数错误或请求过期";
		} else if (code.equals("11003")) {
			msg = "商户未验证";
		}else if (code.equals("12000")) {
			msg = "支付成功";
		} else if (code.equals("12001")) {
			msg = "支付失败";
		} else if (code.equals("12003")) {
			msg = "P币不足";
		} else if (code.equals("12004")) {
			msg = "余额可用";
		} else if (code.equals("13000")) {
			msg = "生成订单";
		} else if (code.equals("13002")) {
			msg = "生成订单失败";
		} else if (code.equals("13001")) {
			msg = "获取数据失败";
		} else if (code.equals("14000")) {
			msg = "查询订单成功";
		} else if (code.equals("14001")) {
			msg = "订单不存在/有误";
		} else if (code.equals("14002")) {
			msg = "用户取消支付操作";
		} else if (code.equals("15000")) {
			msg = "未输入商品信息";
		} else if (code.equals("15001")) {
			msg = "未输入预付ID";
		} else if (code.equals("15002")) {
			msg = "请输入Pico支付订单号或商户订单号";
		} else if (code.equals("15003")) {
			msg = "未生成订单号/订单号超过32位";
		} else if ("NOAUTH".equals(code)) {
			msg = "商户无此接口权限";
		} else if ("SYSTEMERROR".equals(code)) {
			msg = "系统错误";
		} else if ("APP_ID_NOT_EXIST".equals(code)) {
			msg = "APP_ID不存在";
		} else if ("MCHID_NOT_EXIST".equals(code)) {
			msg = "MCHID不存在";
		} else if ("UID_NOT_EXIST".equals(code)) {
			msg = "UID不存在";
		} else if ("APP_ID_MCHID_NOT_MATCH".equals(code)) {
			msg = "app_id和mch_id不匹配";
		} else if ("LACK_PARAMS".equals(code)) {
			msg = "缺少参数";
		} else if ("SIGNERROR".equals(code)) {
			msg = "签名错误";
		} else if ("XML_FORMAT_ERROR".equals(code)) {
			msg = "XML格式错误";
		} else if ("REQUIRE_POST_METHOD".equals(code)) {
			msg = "请使用post方法";
		} else if ("POST_DATA_EMPTY".equals(code)) {
			msg = "post数据为空";
		} else if ("NO_DATA".equals(code)) {
			msg = "没有查询到数据/用户未充值";
		} else if ("NOT_UTF8".equals(code)) {
			msg = "编码格式错误";
		} else if ("ORDER_EXIST".equals(code)) {
			msg = "订单已存在";
		} else if ("PAY_CODE_NOT_EXIST".equals(code)) {
			msg = "商品代码不存在";
		} else if ("PAY_CODE_EXIST".equals(code)) {
			msg = "用户已对商品代码消费";
		} else {
			// Covers sub_code values that have no entry, and the empty string that
			// BalanceQueryListener can pass.
			msg = code;
		}
		return msg;
	}

	/**
	 * 查询余额回调
	 */
	private class BalanceQueryListener implements RequestListener {
		/**
		 * An empty or null response is ignored with no callback. A parse error, or any exception
		 * thrown by the PicoPay callback, goes to onException.
		 */
		@Override
		public void onComplete(String response) {
			String code = "";
			String msg = "";
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (isResponseValid(jsonObject)) {
						String balance_res = jsonObject.optString("balance_res");
						// On a valid reply, only balance_res "Y" means enough balance ("12004");
						// any other value, including a missing one, becomes "12003".
						if ("Y".equals(balance_res)) {
							code = "12004";
						} else {
							code = "12003";
						}
					} else {
						String balance_res = jsonObject.optString("balance_res");
						// On an invalid reply, balance_res "N" still maps to "12003". Otherwise
						// the server's sub_code is passed on, which is "" when absent.
						if ("N".equals(balance_res)) {
							code = "12003";
						} else {
							code = jsonObject.optString("sub_code");
						}
					}
					// msg is always "" here; the balance result travels only in code.
					if (PicoPay.isStart) {
						PicoPay.getInstance(context).onGetBalanceCallback(code, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Sends exceptions through the same path as network failures, so PicoPay's
					// exception callback receives e.toString().
					onException(new PicoException(e.toString()));
				}
			}
		}

		@Override
		public void onException(PicoException error) {
			// Each listener reports errors here without checking PicoPay.isStart, unlike its
			// success path.
			PicoPay.getInstance(context).onExceptionCallBack(error.getMessage());
		}
	}

	/**
	 * 调起支付回调
	 */
	private class PayCallListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			String code = "";
			String msg = "";
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					String result_code = jsonObject.optString("result_code");
					String sub_code = jsonObject.optString("sub_code");
					// Short-circuit order means isResponseValid, with its signature check, runs
					// only when result_code is already "SUCCESS".
					if ("SUCCESS".equals(result_code) && isResponseValid(jsonObject)) {
						code = "12000";
					} else if ("ORDER_EXIST".equals(sub_code)) {//订单已存在
						code = sub_code;
					} else if ("PAY_CODE_EXIST".equals(sub_code)) {//商品代码已存在
						code = sub_code;
					} else {
						// Only the generic failure carries the server's sub_msg; "ORDER_EXIST" and
						// "PAY_CODE_EXIST" are passed on as codes with an empty msg.
						code = "12001";
						msg = jsonObject.optString("sub_msg");
					}
					// Reports "12000", one of the two kept sub_codes, or "12001".
					if (PicoPay.isStart) {
						PicoPay.getInstance(context).onPayCallBack(code, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onException(new PicoException(e.toString()));
				}
			}
		}

		@Override
		public void onException(PicoException error) {
			PicoPay.getInstance(context).onExceptionCallBack(error.getMessage());
		}
	}

	/**
	 * 创建订单回调
	 */
	private class UnifiedOrderListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			String code = "";
			String prepayId = "";
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// prepayId stays "" on every failure path, so the second argument of
					// onPayCallBack is non-empty only with "13000".
					if (isResponseValid(jsonObject)) {
						prepayId = jsonObject.optString("prepay_id");
						code = "13000";
					} else {
						// Only "ORDER_EXIST" and "PAY_CODE_NOT_EXIST" are passed on; every other
						// failure collapses to "13002".
						if ("ORDER_EXIST".equals(jsonObject.optString("sub_code"))) {
							code = jsonObject.optString("sub_code");
						} else if ("PAY_CODE_NOT_EXIST".equals(jsonObject.optString("sub_code"))) {
							code = jsonObject.optString("sub_code");
						} else {
							code = "13002";
						}
					}
					if (PicoPay.isStart) {
						// Here the second argument carries the prepay id, not a message.
						PicoPay.getInstance(context).onPayCallBack(code, prepayId);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onException(new PicoException(e.toString()));
				}
			}
		}

		@Override
		public void onException(PicoException error) {
			PicoPay.getInstance(context).onExceptionCallBack(error.getMessage());
		}
	}

	/**
	 * 查询订单
	 */
	private class OrderQueryListener implements RequestListener {
		@Override
		public void onComplete(String response) {
			String code = "";
			String msg = "";
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONObject jsonObject = new JSONObject(response);
					// Success and failure differ only by the validity check; the reply's own trade
					// status is not inspected.
					if (isResponseValid(jsonObject)) {
						code = "14000";
						// On success the whole reply is passed on as JSON text, so the receiver
						// can parse any field from it.
						msg = jsonObject.toString();
					} else {
						// Every invalid reply, whatever its sub_code, reports "14001" with the
						// server's sub_msg.
						code = "14001";
						msg = jsonObject.optString("sub_msg");
					}
					if (PicoPay.isStart) {
						PicoPay.getInstance(context).onQueryOrderCallback(code, msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onException(new PicoException(e.toString()));
				}
			}
		}

		@Override
		public void onException(PicoException error) {
			// Network failures and parse errors both arrive here with the exception's message.
			PicoPay.getInstance(context).onExceptionCallBack(error.getMessage());
		}
	}
}
