// Stand-in for the payment server, a billing service not rebuilt here: it keeps merchants, coin
// accounts and orders in memory and answers the four requests PayRequester sends, signed as
// Utility.validateSign checks. Accounts hold nothing until a test funds them.
package com.cyvarel.stubs;

import com.cyvarel.loginpaysdk.utils.Base64;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PaymentServer implements AutoCloseable {

    /** A failed request: its sub_code and whether it failed before the business check. */
    private static class Failure extends Exception {
        final String code;
        final boolean request;

        Failure(String code, String msg, boolean request) {
            super(msg);
            this.code = code;
            this.request = request;
        }
    }

    private final Map<String, String[]> merchants = new HashMap<>(); // app_id -> {mch_id, key}
    private final Map<String, Integer> payCodes = new HashMap<>();
    private final Map<String, Integer> accounts = new HashMap<>();
    /** Orders by trade_no, each with the fields that /orderquery answers. */
    private final Map<String, Map<String, String>> orders = new HashMap<>();
    private boolean signWrongly;
    private int serial;
    private HttpServer server;

    public synchronized void addMerchant(String appId, String mchId, String payKey) {
        merchants.put(appId, new String[] {mchId, payKey});
    }

    public synchronized void addPayCode(String payCode, int price) {
        payCodes.put(payCode, price);
    }

    /** Adds coins to the account of openId. */
    public synchronized void fund(String openId, int amount) {
        accounts.put(openId, balance(openId) + amount);
    }

    public synchronized int balance(String openId) {
        Integer coins = accounts.get(openId);
        return coins == null ? 0 : coins;
    }

    /** The stored order with this out_trade_no, or null. */
    public synchronized Map<String, String> order(String outTradeNo) {
        for (Map<String, String> order : orders.values()) {
            if (order.get("out_trade_no").equals(outTradeNo)) {
                return new HashMap<>(order);
            }
        }
        return null;
    }

    /** From now on replies carry a signature made with a wrong key. */
    public synchronized void signWrongly(boolean wrong) {
        signWrongly = wrong;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> in = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                in.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, String> out = new TreeMap<>();
        String key = null;
        try {
            need(in, "app_id", "mch_id");
            String[] merchant = merchants.get(in.get("app_id"));
            if (merchant == null || !merchant[0].equals(in.get("mch_id"))) {
                throw new Failure("APP_ID_MCHID_NOT_MATCH", "app_id and mch_id do not match", true);
            }
            key = merchant[1];
            if ("/balancequery".equals(path)) {
                need(in, "open_id", "token", "fee_type", "total_fee");
                out.put("balance_res", balance(in.get("open_id")) >= amount(in.get("total_fee")) ? "Y" : "N");
            } else if ("/unifiedorder".equals(path)) {
                out.put("prepay_id", unifiedOrder(in));
            } else if ("/callpay".equals(path)) {
                callPay(in);
            } else if ("/orderquery".equals(path)) {
                if (!in.containsKey("trade_no") && !in.containsKey("out_trade_no")) {
                    throw new Failure("LACK_PARAMS", "trade_no or out_trade_no is needed", true);
                }
                Map<String, String> order = find(in.get("app_id"), in.get("trade_no"), in.get("out_trade_no"));
                if (order == null) {
                    throw new Failure("ORDER_NOT_EXIST", "no such order", false);
                }
                out.putAll(order);
            } else {
                throw new Failure("NOAUTH", "no such interface: " + path, true);
            }
            out.put("ret_code", "SUCCESS");
            out.put("result_code", "SUCCESS");
        } catch (Failure f) {
            out.clear();
            out.put("ret_code", f.request ? "FAIL" : "SUCCESS");
            out.put("result_code", "FAIL");
            out.put("sub_code", f.code);
            out.put("sub_msg", f.getMessage());
        }
        if (key != null && "SUCCESS".equals(out.get("ret_code"))) {
            out.put("signature", sign(out, signWrongly ? key + "-wrong" : key));
        }
        byte[] reply = new JSONObject(out).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }

    private String unifiedOrder(Map<String, String> in) throws Failure {
        need(in, "token", "out_trade_no");
        int total;
        if (in.containsKey("pay_code")) {
            Integer price = payCodes.get(in.get("pay_code"));
            if (price == null) {
                throw new Failure("PAY_CODE_NOT_EXIST", "unknown pay_code", false);
            }
            total = price;
        } else {
            need(in, "total_fee");
            total = amount(in.get("total_fee"));
        }
        if (find(in.get("app_id"), null, in.get("out_trade_no")) != null) {
            throw new Failure("ORDER_EXIST", "out_trade_no already used", false);
        }
        serial++;
        Map<String, String> order = new HashMap<>();
        order.put("app_id", in.get("app_id"));
        order.put("mch_id", in.get("mch_id"));
        order.put("out_trade_no", in.get("out_trade_no"));
        order.put("trade_no", "T" + (100000 + serial));
        order.put("prepay_id", "P" + (100000 + serial));
        order.put("total_fee", String.valueOf(total));
        order.put("fee_type", in.containsKey("fee_type") ? in.get("fee_type") : "PIC");
        order.put("subject", in.containsKey("subject") ? in.get("subject") : "");
        order.put("trade_status", "NOTPAY");
        orders.put(order.get("trade_no"), order);
        return order.get("prepay_id");
    }

    private void callPay(Map<String, String> in) throws Failure {
        need(in, "open_id", "token", "prepay_id");
        Map<String, String> order = null;
        for (Map<String, String> o : orders.values()) {
            if (o.get("prepay_id").equals(in.get("prepay_id")) && o.get("app_id").equals(in.get("app_id"))) {
                order = o;
            }
        }
        if (order == null) {
            throw new Failure("ORDER_NOT_EXIST", "unknown prepay_id", false);
        }
        if ("SUCCESS".equals(order.get("trade_status"))) {
            throw new Failure("ORDERPAID", "order already paid", false);
        }
        String openId = in.get("open_id");
        int total = Integer.parseInt(order.get("total_fee"));
        if (balance(openId) < total) {
            throw new Failure("NOTENOUGH", "balance below " + total, false);
        }
        accounts.put(openId, balance(openId) - total);
        order.put("open_id", openId);
        order.put("trade_status", "SUCCESS");
    }

    /** The merchant app's order matching the numbers given (null ones match any), or null. */
    private Map<String, String> find(String appId, String tradeNo, String outTradeNo) {
        for (Map<String, String> o : orders.values()) {
            if (o.get("app_id").equals(appId)
                    && (tradeNo == null || tradeNo.equals(o.get("trade_no")))
                    && (outTradeNo == null || outTradeNo.equals(o.get("out_trade_no")))) {
                return o;
            }
        }
        return null;
    }

    private static void need(Map<String, String> in, String... names) throws Failure {
        for (String name : names) {
            if (in.get(name) == null || in.get(name).isEmpty()) {
                throw new Failure("LACK_PARAMS", "missing " + name, true);
            }
        }
    }

    private static int amount(String value) throws Failure {
        try {
            int total = Integer.parseInt(value);
            if (total > 0) {
                return total;
            }
        } catch (NumberFormatException e) {
            // falls through to the failure
        }
        throw new Failure("LACK_PARAMS", "total_fee is not a positive amount", true);
    }

    /** Base64 of the HMAC-SHA256 of the non-empty fields as key=value, sorted, joined with "&". */
    private static String sign(Map<String, String> fields, String key) {
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
            if (!field.getValue().isEmpty()) {
                content.append(content.length() > 0 ? "&" : "").append(field.getKey()).append('=')
                        .append(field.getValue());
            }
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8));
            return new String(Base64.encode(digest), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
