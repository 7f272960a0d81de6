/*
 * Robolectric tests that drive login end to end. setUp starts a SignInServer holding app1 and a
 * signed-in user, points the SDK at it and writes app1's manifest meta-data, then builds
 * UnityAuthInterface. Results come back either as LoginCallback JSON captured in
 * UnityPlayer.MESSAGES or, for the native Login, as "ok message" strings in answers. Each test
 * picks a path by installing the user center signed as the platform or not, making its service
 * unbindable to force its screen, or leaving it out so the web dialog opens and its redirect is
 * followed.
 */
package com.cyvarel.loginpaysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.net.ApiEndpoints;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Login through the user center, its screen and the web, from the Unity start and natively, against
 * the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The request code under which tests feed the user center's screen results back into the SDK.
     */
    static final int CODE = 32973;
    SignInServer server;
    String user;
    UnityAuthInterface act;
    List<String> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // BASE_URL is static, so each test repoints it at its own freshly started server before
        // any request.
        server = new SignInServer().start();
        ApiEndpoints.BASE_URL = server.baseUrl();
        server.addApp("app1", "key1");
        // The returned string is used below as the user token the user center passes back.
        user = server.addUser("oid1", new JSONObject().put("nickname", "Ada"));
        server.signIn(user);
        TestDevice.setMetaData("pico_app_id", "app1");
        TestDevice.setMetaData("pico_app_key", "key1");
        TestDevice.setMetaData("pico_scope", "user_info");
        TestDevice.setMetaData("pico_redirectUrl", "https://game.test/back");
        // MESSAGES is static and shared across tests, so clearing it keeps an earlier test's
        // callbacks from being read as this one's.
        UnityPlayer.MESSAGES.clear();
        act = Robolectric.buildActivity(UnityAuthInterface.class).setup().get();
    }

    @After
    public void tearDown() {
        // Stops this test's server so the next test starts with a fresh one.
        server.close();
    }

    String login() {
        // Idles the main looper until a LoginCallback message arrives, removes it and returns its
        // JSON.
        return TestDevice.nextUnityMessage("LoginCallback");
    }

    void assertTokens(String json) throws Exception {
        JSONObject tokens = new JSONObject(json);
        assertEquals(json, "oid1", tokens.getString("open_id"));
        // The expiry in seconds the server grants with each token.
        assertEquals(7200, tokens.getLong("expires_in"));
        assertFalse(tokens.getString("access_token").isEmpty());
    }

    /** The user center's screen, started for result; null when nothing was started. */
    Intent screen(Activity activity) {
        // Taking the started activity consumes it, so a later call sees only screens started after
        // this one.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return null;
        }
        // The started activity must be the user center's login screen, not some other component.
        assertEquals(UserCenterApp.ACTIVITY, started.intent.getComponent().getClassName());
        return started.intent;
    }

    void unbindable() {
        // With the service unbindable, the SDK cannot fetch the token in the background and starts
        // the user center's screen instead.
        shadowOf(TestDevice.app()).declareActionUnbindable(UserCenterApp.SERVICE_ACTION);
    }

    static Intent userToken(String token) {
        // The extras a successful user-center screen returns: the user token and its scope.
        return new Intent().putExtra("user_token", token).putExtra("scope", UserCenterApp.SCOPE);
    }

    WebView web() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The login dialog's content view holds the WebView as its first child.
        return (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The browser's part: the authorize page (plus extra) followed to the game's redirect url. */
    void browse(String extra) throws Exception {
        WebView web = web();
        String page = shadowOf(web).getLastLoadedUrl();
        // The first page loaded must be the server's authorize endpoint for app1.
        assertTrue(page, page.startsWith(server.baseUrl() + "/authorize?app_id=app1&"));
        // Handing the server's redirect for that page to the WebViewClient plays the browser's
        // navigation; true means the SDK took the redirect url over rather than letting the
        // WebView load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                SignInServer.redirectOf(page + extra)));
    }

    @Test
    public void clientLogin() throws Exception {
        // true installs the user center signed as the platform; false installs it signed
        // otherwise.
        UserCenterApp.install(TestDevice.app(), server, true);
        act.authSSO();
        assertTokens(login());
    }

    @Test
    public void clientLoginWithoutUserCenterOrSignedInUser() throws Exception {
        act.authSSO();
        // Without the user center installed, SSO login fails at once with this exception.
        assertEquals("{\"exception\":\"Please install Pico Client\"}", login());
        UserCenterApp.install(TestDevice.app(), server, true);
        // With no user signed in, the background fetch yields no token, so the screen is started
        // with token_state 0; -1 tells an absent extra apart.
        server.signIn(null);
        act.authSSO();
        // The fetch answers asynchronously, so the test idles until the screen has been started.
        TestDevice.waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
        assertEquals(0, screen(act).getIntExtra("token_state", -1));
    }

    /** The user center's service answers this reply instead of "token&scope". */
    void userCenterReplies(String reply) {
        // The overriding user center keeps the rest of UserCenterApp's behaviour and only changes
        // what getUserToken answers.
        shadowOf(TestDevice.app()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(UserCenterApp.SERVICE_ACTION).setPackage(UserCenterApp.PACKAGE),
                new ComponentName(UserCenterApp.PACKAGE, UserCenterApp.PACKAGE + ".SDKService"),
                new UserCenterApp(server) {
                    @Override
                    public String getUserToken() {
                        return reply;
                    }
                });
    }

    @Test
    public void clientLoginWithATokenWithoutScopeOrAnEmptyOne() throws Exception {
        UserCenterApp.install(TestDevice.app(), server, true);
        // A bare token with no scope part is still accepted and logs in.
        userCenterReplies(user);
        act.authSSO();
        assertTokens(login());
        // An empty reply counts as no token, so the screen is started with token_state 0.
        userCenterReplies("");
        act.authSSO();
        TestDevice.waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
        assertEquals(0, screen(act).getIntExtra("token_state", -1));
    }

    @Test
    public void userCenterScreen() throws Exception {
        UserCenterApp.install(TestDevice.app(), server, true);
        unbindable();
        act.authSSO();
        Intent started = screen(act);
        // When the service could not be reached at all, the screen is started with no token_state
        // extra, unlike the no-user case.
        assertFalse(started.hasExtra("token_state"));
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, userToken(user));
        assertTokens(login());
    }

    @Test
    public void userCenterScreenResults() throws Exception {
        UserCenterApp.install(TestDevice.app(), server, true);
        unbindable();
        act.authSSO();
        Intent started = screen(act);
        // An "error" of access_denied reaches the game as cancel, not as an exception.
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
        assertEquals("{\"cancel\":\"cancel\"}", login());
        // error_type is passed through as the exception text.
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("error_type", "server_error"));
        assertEquals("{\"exception\":\"server_error\"}", login());
        // RESULT_CANCELED with no data is a cancel too; each result on the same started intent
        // gives its own callback.
        shadowOf(act).receiveResult(started, Activity.RESULT_CANCELED, null);
        assertEquals("{\"cancel\":\"cancel\"}", login());
        // Once the server has expired the user token, the exchange fails and the SDK reports the
        // server's code and message in this form.
        server.expireUserToken(user);
        shadowOf(act).receiveResult(started, Activity.RESULT_OK, userToken(user));
        assertEquals("ErrorCode: 00061001,ErrorMsg: User login is invalid, please login UserCenter of Pico again",
                new JSONObject(login()).getString("exception"));
    }

    @Test
    public void userCenterScreenThroughUnityInterface() throws Exception {
        UserCenterApp.install(TestDevice.app(), server, true);
        unbindable();
        // A plain activity plays the game's own activity, which forwards results to
        // UnityInterface.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityInterface unity = new UnityInterface();
        unity.init(game);
        unity.authSSO();
        screen(game);
        // The result arrives as JSON: requestCode and resultCode plus the data's extras flattened
        // in.
        unity.authCallback(new JSONObject().put("requestCode", CODE).put("resultCode", Activity.RESULT_OK)
                .put("user_token", user).put("scope", UserCenterApp.SCOPE).toString());
        assertTokens(login());
    }

    @Test
    public void userCenterSignedOtherwiseIsNotStartedNorHeard() throws Exception {
        // A user center signed otherwise is treated as not installed.
        UserCenterApp.install(TestDevice.app(), server, false);
        unbindable();
        act.authSSO();
        assertEquals("{\"exception\":\"Please install Pico Client\"}", login());
        // No screen is started, and a result delivered anyway under the login's request code is
        // ignored: no user token is kept.
        assertNull(screen(act));
        act.onActivityResult(CODE, Activity.RESULT_OK, userToken(user));
        assertNull(act.mSSoHandler.getUserToken());
    }

    @Test
    public void webLogin() throws Exception {
        act.authWeb();
        browse("");
        assertTokens(login());
    }

    @Test
    public void webLoginDeniedClosedOrUnset() throws Exception {
        act.authWeb();
        // With deny=1 appended, the authorize flow ends in a refusal, reported as cancel.
        browse("&deny=1");
        assertEquals("{\"cancel\":\"cancel\"}", login());
        act.authWeb();
        // Cancelling the login dialog also reports cancel.
        ShadowDialog.getLatestDialog().cancel();
        assertEquals("{\"cancel\":\"cancel\"}", login());
        Dialog closed = ShadowDialog.getLatestDialog();
        // Without a scope in the manifest, authWeb opens no new dialog, so the latest is still the
        // closed one.
        TestDevice.setMetaData("pico_scope", null);
        act.authWeb();
        assertEquals(closed, ShadowDialog.getLatestDialog());
    }

    @Test
    public void authAllTakesUserCenterElseWeb() throws Exception {
        // With no user center installed, authAll falls back to the web dialog.
        act.authAll();
        browse("");
        assertTokens(login());
        UserCenterApp.install(TestDevice.app(), server, true);
        Dialog webDialog = ShadowDialog.getLatestDialog();
        // Once the user center is installed, authAll takes it and opens no new dialog.
        act.authAll();
        assertTokens(login());
        assertEquals(webDialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void nativeLoginStoresTokensAndLogOutClears() throws Exception {
        UserCenterApp.install(TestDevice.app(), server, true);
        Login login = new Login(act);
        // The native callback gets "true SUCCESS" and the tokens are stored through
        // PicoAccessTokenKeeper.
        login.login((ok, msg) -> answers.add(ok + " " + msg));
        TestDevice.waitFor(() -> !answers.isEmpty());
        assertEquals("true SUCCESS", answers.get(0));
        assertEquals("oid1", PicoAccessTokenKeeper.readAccessToken(act).getOpenId());
        login.logOut(act, null);
        // logOut clears the store, so the AccessInfo read back holds no session.
        assertFalse(PicoAccessTokenKeeper.readAccessToken(act).isSessionValid());
    }

    @Test
    public void nativeLoginCancelOnUserCenterScreen() throws Exception {
        UserCenterApp.install(TestDevice.app(), server, true);
        Login login = new Login(act);
        // Forces the user center's screen even though the service here could answer in the
        // background.
        login.setAuthorizationView(true);
        login.login((ok, msg) -> answers.add(ok + " " + msg));
        TestDevice.waitFor(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
        screen(act);
        login.authorizeCallBack(CODE, Activity.RESULT_CANCELED, null);
        // Cancel on the screen reaches the callback as false with "User cancel", and only once.
        assertEquals("[false User cancel]", answers.toString());
    }

    @Test
    public void nativeLoginHidesTheLoadingViewWhenTheServerCannotBeReached() throws Exception {
        UserCenterApp.install(TestDevice.app(), server, true);
        unbindable();
        Login login = new Login(act);
        List<String> loading = new ArrayList<>();
        login.setLoadingViewListener(new Login.LoadingViewListener() {
            @Override
            public void showLoading() {
                loading.add("show");
            }

            @Override
            public void hideLoading() {
                loading.add("hide");
            }
        });
        login.login((ok, msg) -> answers.add(ok + " " + msg));
        screen(act);
        // A new server that was never started replaces the closed one, so the exchange cannot
        // connect while tearDown can still close it.
        server.close();
        server = new SignInServer();
        login.authorizeCallBack(CODE, Activity.RESULT_OK, userToken(user));
        TestDevice.waitFor(() -> !answers.isEmpty());
        assertTrue(answers.get(0), answers.get(0).startsWith("false Login exception : "));
        // The loading view is shown once and hidden once even when the login fails.
        assertEquals("[show, hide]", loading.toString());
    }
}
