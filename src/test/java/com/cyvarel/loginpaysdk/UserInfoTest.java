/*
 * Robolectric tests of the user-info and token-refresh calls on tokens from a real login. setUp
 * starts a SignInServer with app1 and a signed-in user, writes the manifest meta-data and installs
 * the user center signed as the platform, so each login succeeds through the background token
 * fetch without a screen. Unity-side calls are read back from UnityPlayer.MESSAGES; native calls
 * put their answers into answers through listener or the login callback. The last test rewrites
 * the stored issue and refresh times to walk the native path through refresh, re-login demand and
 * logout.
 */
package com.cyvarel.loginpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.net.RequestListener;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;
import com.cyvarel.stubs.SignInServer;
import com.cyvarel.stubs.UserCenterApp;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** User info and token refresh, from the Unity start and natively, on the tokens of a login. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {
    SignInServer server;
    UnityAuthInterface act;
    List<String> answers = new ArrayList<>();
    /**
     * Both outcomes go into the same list, so a test reads whichever arrives first.
     */
    RequestListener listener = new RequestListener() {
        @Override
        public void onComplete(String response) {
            answers.add(response);
        }

        @Override
        public void onException(PicoException e) {
            answers.add(e.getMessage());
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new SignInServer().start();
        ApiEndpoints.BASE_URL = server.baseUrl();
        server.addApp("app1", "key1");
        server.signIn(server.addUser("oid1", new JSONObject().put("nickname", "Ada")));
        TestDevice.setMetaData("pico_app_id", "app1");
        TestDevice.setMetaData("pico_app_key", "key1");
        TestDevice.setMetaData("pico_scope", "user_info");
        UnityPlayer.MESSAGES.clear();
        act = Robolectric.buildActivity(UnityAuthInterface.class).setup().get();
        UserCenterApp.install(TestDevice.app(), server, true);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** The JSON a LoginCallback gave. */
    String unityLogin() {
        act.authSSO();
        return TestDevice.nextUnityMessage("LoginCallback");
    }

    String userInfo(String tokens) {
        // getUserAPI takes the LoginCallback JSON as given; tests also pass altered or unparseable
        // JSON here.
        act.getUserAPI(tokens);
        return TestDevice.nextUnityMessage("UserInfoCallback");
    }

    static void assertUserInfo(String reply) throws Exception {
        // The user's fields sit under data and must match the nickname and open_id set in setUp.
        JSONObject data = new JSONObject(reply).getJSONObject("data");
        assertEquals(reply, "Ada", data.getString("nickname"));
        assertEquals("oid1", data.getString("open_id"));
    }

    /** Login.login, then the answer of getUserInfo. */
    Login nativeLogin() {
        Login login = new Login(act);
        login.login((ok, msg) -> answers.add(msg));
        // remove("SUCCESS") both waits for the success message and takes it off, so later answers
        // start from an empty list.
        TestDevice.waitFor(() -> answers.remove("SUCCESS"));
        return login;
    }

    String nativeUserInfo(Login login) {
        login.getUserInfo(listener);
        TestDevice.waitFor(() -> !answers.isEmpty());
        // Takes the first answer off so the next call waits for a new one.
        return answers.remove(0);
    }

    @Test
    public void userInfo() throws Exception {
        assertUserInfo(userInfo(unityLogin()));
    }

    @Test
    public void userInfoWithoutUsableTokens() {
        // An empty open_id or a missing access_token counts as not logged in; unparseable text
        // gets its own exception.
        assertEquals("{\"exception\":\"user is not login\"}", userInfo("{\"access_token\":\"x\",\"open_id\":\"\"}"));
        assertEquals("{\"exception\":\"user is not login\"}", userInfo("{\"open_id\":\"oid1\"}"));
        assertEquals("{\"exception\":\"accessTokenInfoJson is exception\"}", userInfo("not json"));
    }

    @Test
    public void refreshToken() throws Exception {
        String old = unityLogin();
        // The refresh answers on LoginCallback, like a login, with new tokens.
        act.refreshTokeAPI("app1", old);
        String fresh = TestDevice.nextUnityMessage("LoginCallback");
        // The refreshed access token differs from the old one and still works for user info.
        assertNotEquals(new JSONObject(old).getString("access_token"), new JSONObject(fresh).getString("access_token"));
        assertUserInfo(userInfo(fresh));
    }

    @Test
    public void refreshWithoutUsableTokens() {
        String answer = "{\"exception\":\"accessTokenInfoJson is exception\"}";
        // UnityAuthInterface and UnityInterface give the same exception for unparseable and for
        // empty token JSON.
        act.refreshTokeAPI("app1", "not json");
        assertEquals(answer, TestDevice.nextUnityMessage("LoginCallback"));
        UnityInterface unity = new UnityInterface();
        unity.init(act);
        unity.refreshTokeAPI("app1", "");
        assertEquals(answer, TestDevice.nextUnityMessage("LoginCallback"));
    }

    @Test
    public void tokensTheServerRefuses() throws Exception {
        String old = unityLogin();
        JSONObject forged = new JSONObject(old).put("access_token", "forged");
        // The server rejects a made-up access token, and the exception text carries the server's
        // code.
        assertTrue(new JSONObject(userInfo(forged.toString())).getString("exception").contains("00063001"));
        // The first refresh with the old tokens succeeds; reusing the same old refresh token a
        // second time is refused.
        act.refreshTokeAPI("app1", old);
        TestDevice.nextUnityMessage("LoginCallback");
        act.refreshTokeAPI("app1", old);
        assertTrue(new JSONObject(TestDevice.nextUnityMessage("LoginCallback")).getString("exception")
                .contains("00062001"));
    }

    @Test
    public void nativeUserInfo() throws Exception {
        assertUserInfo(nativeUserInfo(nativeLogin()));
    }

    @Test
    public void nativeUserInfoRefreshesOrAsksForLogin() throws Exception {
        Login login = nativeLogin();
        AccessInfo stored = PicoAccessTokenKeeper.readAccessToken(act);
        long hour = 3600000L;
        long now = System.currentTimeMillis();
        // Issue time three hours back: now minus it is 10,800,000 ms, over the 7200 s expiry's
        // 7,200,000 ms, so the access token counts as expired.
        PicoAccessTokenKeeper.writeAccessToken(act, new AccessInfo(stored.getAccessToken(), stored.getOpenId(),
                stored.getRefreshToken(), stored.getExpiresTime(), now - 3 * hour));
        // Refresh time 24 hours back is within the 240-hour refresh lifetime, so the refresh token
        // is still usable.
        act.getSharedPreferences("com_cyvarel_loginpaysdk_token", Context.MODE_PRIVATE).edit()
                .putLong("refresh_time", now - 24 * hour).apply();
        // getUserInfo refreshes first: a new access token is stored and the refresh time is reset
        // to now or later.
        assertUserInfo(nativeUserInfo(login));
        assertNotEquals(stored.getAccessToken(), PicoAccessTokenKeeper.readAccessToken(act).getAccessToken());
        assertTrue(PicoAccessTokenKeeper.getRefreshTokenTime(act) >= now);

        // 241 hours exceeds the 240-hour REFRESH_TOKEN_LIFETIME_MS, so the refresh token is
        // overdue and the answer asks for a new login.
        act.getSharedPreferences("com_cyvarel_loginpaysdk_token", Context.MODE_PRIVATE).edit()
                .putLong("refresh_time", now - 241 * hour).apply();
        assertEquals("Login overtime,please try Login", nativeUserInfo(login));
        login.logOut(act, null);
        // After logOut clears the store, getUserInfo asks for a login first.
        assertEquals("Please Login first", nativeUserInfo(login));
    }
}
