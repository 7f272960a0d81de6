/*
 * Runs PicoPay's native pay and order query end to end against local sign-in and payment servers,
 * after a real Login.login has stored its token through PicoAccessTokenKeeper. setUp resets
 * PicoPay's process-wide state, starts both servers, points ApiEndpoints and the
 * paymentsdk_pay_url global setting at them and sets the app and merchant meta-data, all before
 * the UnityAuthInterface activity is built. Login messages and payment codes all land in the
 * shared replies list. next() drains that list in arrival order, so each assertion reads the reply
 * to the call just made.
 */
package com.cyvarel.loginpaysdk.pay;

import static com.cyvarel.loginpaysdk.TestDevice.app;
import static com.cyvarel.loginpaysdk.TestDevice.setMetaData;
import static com.cyvarel.loginpaysdk.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.cyvarel.loginpaysdk.UnityAuthInterface;
import com.cyvarel.loginpaysdk.auth.AccessInfo;
import com.cyvarel.loginpaysdk.auth.sso.Login;
import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.loginpaysdk.utils.PicoAccessTokenKeeper;
import com.cyvarel.stubs.PaymentServer;
import com.cyvarel.stubs.SignInServer;
import com.cyvarel.stubs.UserCenterApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * PicoPay.pay and queryOrders on the login that Login.login stored.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePaymentTest {
    /**
     * One hour in milliseconds, used to age stored times.
     */
    private static final long HOUR = 3600000L;
    private SignInServer signIn;
    private PaymentServer payment;
    private UnityAuthInterface game;
    /**
     * Written from callbacks and drained by next(); an entry is a login message, a payment code,
     * or "exception " followed by a message.
     */
    private final List<String> replies = new ArrayList<>();
    private final PaySdkCallBack callBack = new PaySdkCallBack() {
        @Override
        public void callback(String code, String msg) {
            replies.add(code);
        }

        @Override
        public void exceptionCallBack(String msg) {
            replies.add("exception " + msg);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Clears the singletons and flags an earlier test left, so the PicoPay a test gets is
        // built under this setUp's values.
        PaymentTest.resetPicoPay();
        signIn = new SignInServer().start();
        ApiEndpoints.BASE_URL = signIn.baseUrl();
        signIn.addApp("app1", "key1");
        signIn.signIn(signIn.addUser("u1", new JSONObject()));
        payment = new PaymentServer();
        payment.addMerchant("app1", "mch1", "pay1");
        payment.start();
        Settings.Global.putString(app().getContentResolver(), "paymentsdk_pay_url", payment.url());
        setMetaData("pico_app_id", "app1");
        setMetaData("pico_app_key", "key1");
        setMetaData("pico_scope", "user_info");
        setMetaData("pico_merchant_id", "mch1");
        setMetaData("pico_pay_key", "pay1");
        game = Robolectric.buildActivity(UnityAuthInterface.class).setup().get();
        // Installs the user-center app tied to signIn, so that Login.login can complete for the
        // user signed in above.
        UserCenterApp.install(app(), signIn, true);
    }

    @After
    public void tearDown() {
        signIn.close();
        payment.close();
    }

    private void login() {
        new Login(game).login((ok, msg) -> replies.add(msg));
        // Login reports through the same list; any first message other than SUCCESS fails the test
        // here, before payment starts.
        assertEquals("SUCCESS", next());
    }

    private String next() {
        // Blocks until a callback has added an entry; taking index 0 keeps replies in the order
        // they came.
        waitFor(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    private static PayOrder order(String id) {
        // The total is the string "30"; with a balance of 100 the funded tests expect 70 to
        // remain.
        return PayOrder.parse("{\"order_id\":\"" + id + "\",\"total\":\"30\"}");
    }

    /**
     * Writes refresh_time straight into the token SharedPreferences, which ages the refresh token
     * while leaving the access token as it was.
     */
    private static void setRefreshTime(long time) {
        app().getSharedPreferences("com_cyvarel_loginpaysdk_token", Context.MODE_PRIVATE).edit()
                .putLong("refresh_time", time).apply();
    }

    @Test
    public void payUsesTheStoredLogin() {
        payment.fund("u1", 100);
        login();
        PicoPay.getInstance(app()).pay(order("o1"), callBack);
        assertEquals("12000", next());
        assertEquals("SUCCESS", payment.order("o1").get("trade_status"));
        assertEquals(70, payment.balance("u1"));
    }

    @Test
    public void payRefreshesAnExpiredAccessTokenFirst() {
        payment.fund("u1", 100);
        login();
        AccessInfo stored = PicoAccessTokenKeeper.readAccessToken(app());
        // Rewrites the stored login with every token kept but a time three hours back, so pay must
        // refresh the access token before it can charge.
        PicoAccessTokenKeeper.writeAccessToken(app(), new AccessInfo(stored.getAccessToken(), stored.getOpenId(),
                stored.getRefreshToken(), stored.getExpiresTime(), System.currentTimeMillis() - 3 * HOUR));
        PicoPay.getInstance(app()).pay(order("o1"), callBack);
        assertEquals("12000", next());
        // After the refresh the keeper holds a different access token from the one login stored.
        assertNotEquals(stored.getAccessToken(), PicoAccessTokenKeeper.readAccessToken(app()).getAccessToken());
    }

    @Test
    public void payWithoutALoginOrWithAnOldRefreshToken() {
        PicoPay pay = PicoPay.getInstance(app());
        pay.pay(order("o1"), callBack);
        // With no stored login, pay answers 10001.
        assertEquals("10001", next());
        replies.clear();
        login();
        // With refresh_time moved 241 hours back, pay answers 10003 even though a login exists,
        // and order o1 never reaches the server.
        setRefreshTime(System.currentTimeMillis() - 241 * HOUR);
        pay.pay(order("o1"), callBack);
        assertEquals("10003", next());
        assertNull(payment.order("o1"));
    }

    @Test
    public void queryOrdersFindsTheOrderOrAsksForALogin() throws Exception {
        PicoPay pay = PicoPay.getInstance(app());
        pay.queryOrders("o1", callBack);
        assertEquals("10001", next());
        // Waits, then runs pending main-looper tasks, to show that the 10001 reply is not followed
        // by a second callback for the same query.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(replies.toString(), replies.isEmpty());

        login();
        pay.queryOrders("o1", callBack);
        // With a login, an order unknown to the server answers 14001; once payOrder has placed it
        // (13000), the same query answers 14000.
        assertEquals("14001", next());
        pay.payOrder(PicoAccessTokenKeeper.readAccessToken(app()).getAccessToken(), "u1", order("o1"));
        assertEquals("13000", next());
        pay.queryOrders("o1", callBack);
        assertEquals("14000", next());
    }
}
