// Stand-in for the sign-in server, a sign-in service not rebuilt here: loopback HTTP that knows the
// apps and users a run registers, issues auth codes for user tokens, tokens for codes and refresh
// tokens, user info for a valid token, and the web authorize page's redirect.
package com.cyvarel.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Replies come in the envelope Login.decodeJson reads: {"ret_code":"0000","data":{...}} or
 * {"ret_code":"...","ret_msg":"..."}. Access tokens last {@link #EXPIRES_IN} seconds.
 */
public class SignInServer implements Closeable {
    public static final long EXPIRES_IN = 7200;
    /** An unknown or expired user token. */
    public static final String USER_TOKEN_INVALID = "00061001";
    public static final String UNKNOWN_APP = "00060001";
    public static final String BAD_GRANT = "00062001";
    public static final String BAD_TOKEN = "00063001";

    private final Map<String, String> appKeys = new HashMap<>();
    private final Map<String, User> usersByToken = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private String signedInToken;
    private HttpServer server;

    private static class User {
        final String openId;
        final JSONObject fields;
        boolean expired;

        User(String openId, JSONObject fields) {
            this.openId = openId;
            this.fields = fields;
        }
    }

    /** What a code or token was issued for. */
    private static class Grant {
        final String appId;
        final User user;
        String accessToken;
        String refreshToken;

        Grant(String appId, User user) {
            this.appId = appId;
            this.user = user;
        }
    }

    public SignInServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The address a run sets as ApiEndpoints.BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void addApp(String appId, String appKey) {
        appKeys.put(appId, appKey);
    }

    /** Registers a user (open id and user-info fields); gives a new user token for them. */
    public synchronized String addUser(String openId, JSONObject fields) {
        String userToken = UUID.randomUUID().toString();
        usersByToken.put(userToken, new User(openId, fields));
        return userToken;
    }

    public synchronized void expireUserToken(String userToken) {
        usersByToken.get(userToken).expired = true;
    }

    /** The user signed in on the headset (null: nobody), for the user center and the web page. */
    public synchronized void signIn(String userToken) {
        signedInToken = userToken;
    }

    public synchronized String signedInUserToken() {
        return signedInToken;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/authorize")) {
                authorize(exchange, params);
                return;
            }
            JSONObject reply;
            synchronized (this) {
                if (path.endsWith("/userTokenLogin")) {
                    reply = userTokenLogin(params);
                } else if (path.endsWith("/accesstoken")) {
                    reply = "refresh_token".equals(params.get("grant_type")) ? refresh(params) : exchangeCode(params);
                } else if (path.endsWith("/userInfo")) {
                    reply = userInfo(params);
                } else {
                    send(exchange, 404, "text/plain", "not found");
                    return;
                }
            }
            send(exchange, 200, "application/json", reply.toString());
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    private JSONObject userTokenLogin(Map<String, String> params) throws JSONException {
        if (!appKeys.containsKey(params.get("app_id"))) {
            return error(UNKNOWN_APP, "unknown app");
        }
        User user = usersByToken.get(params.get("user_token"));
        if (user == null || user.expired) {
            return error(USER_TOKEN_INVALID, "user token is invalid or expired");
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new Grant(params.get("app_id"), user));
        return ok(new JSONObject().put("code", code).put("state", params.get("state")));
    }

    private JSONObject exchangeCode(Map<String, String> params) throws JSONException {
        Grant grant = codes.remove(String.valueOf(params.get("code")));
        String appId = params.get("app_id");
        if (grant == null || !grant.appId.equals(appId)) {
            return error(BAD_GRANT, "invalid code");
        }
        if (!appKeys.get(appId).equals(params.get("app_key"))) {
            return error(BAD_GRANT, "wrong app key");
        }
        return ok(issue(grant.appId, grant.user));
    }

    private JSONObject refresh(Map<String, String> params) throws JSONException {
        Grant old = refreshTokens.get(String.valueOf(params.get("refresh_token")));
        if (old == null || !old.appId.equals(params.get("app_id"))) {
            return error(BAD_GRANT, "invalid refresh token");
        }
        refreshTokens.remove(old.refreshToken);
        accessTokens.remove(old.accessToken);
        return ok(issue(old.appId, old.user));
    }

    private JSONObject userInfo(Map<String, String> params) throws JSONException {
        Grant grant = accessTokens.get(String.valueOf(params.get("access_token")));
        if (grant == null || !grant.user.openId.equals(params.get("open_id"))) {
            return error(BAD_TOKEN, "invalid access token");
        }
        return ok(new JSONObject(grant.user.fields.toString()).put("open_id", grant.user.openId));
    }

    /** New tokens for the user in this app. */
    private JSONObject issue(String appId, User user) throws JSONException {
        Grant grant = new Grant(appId, user);
        grant.accessToken = UUID.randomUUID().toString();
        grant.refreshToken = UUID.randomUUID().toString();
        accessTokens.put(grant.accessToken, grant);
        refreshTokens.put(grant.refreshToken, grant);
        return new JSONObject().put("access_token", grant.accessToken).put("open_id", user.openId)
                .put("refresh_token", grant.refreshToken).put("expires_in", String.valueOf(EXPIRES_IN));
    }

    /**
     * The web login page. For the user signed in it redirects to redirect_uri with the tokens;
     * its deny link adds deny=1, which redirects with error=access_denied. With nobody signed in,
     * the page offers only the deny link.
     */
    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        String redirect = params.get("redirect_uri");
        String location;
        synchronized (this) {
            if (!appKeys.containsKey(params.get("app_id")) || redirect == null || redirect.isEmpty()
                    || !"token".equals(params.get("response_type"))) {
                send(exchange, 400, "text/plain", "invalid request");
                return;
            }
            User user = usersByToken.get(signedInToken);
            if ("1".equals(params.get("deny"))) {
                location = "error=access_denied";
            } else if (user == null || user.expired) {
                String deny = exchange.getRequestURI() + "&deny=1";
                send(exchange, 200, "text/html", "<html><body>Sign in on the headset first. <a href=\""
                        + deny + "\">Deny</a></body></html>");
                return;
            } else {
                JSONObject tokens = issue(params.get("app_id"), user);
                StringBuilder query = new StringBuilder();
                for (String name : new String[] {"access_token", "open_id", "refresh_token", "expires_in"}) {
                    query.append(query.length() > 0 ? "&" : "").append(name).append('=')
                            .append(URLEncoder.encode(tokens.getString(name), "UTF-8"));
                }
                location = query.toString();
            }
        }
        exchange.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * The browser's part: loads url and gives the Location it redirects to, or null when the page
     * does not redirect.
     */
    public static String redirectOf(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            return connection.getResponseCode() / 100 == 3 ? connection.getHeaderField("Location") : null;
        } finally {
            connection.disconnect();
        }
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("ret_code", "0000").put("data", data);
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("ret_code", code).put("ret_msg", message);
    }

    private static Map<String, String> parse(String form) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
