/*
 * Drives the whole login and payment flow as a Unity game would, on a Robolectric device. It
 * starts the sign-in and payment servers on this machine, writes the game's meta-data and
 * registers the app, a signed-in user and a merchant with them. It then points the SDK at those
 * servers through ApiEndpoints.BASE_URL and a Settings.Global entry, and builds the
 * UnityAuthInterface activity. After each call it reads the message that answers it from
 * TestDevice.nextUnityMessage, so calls and replies stay paired in order.
 */
package com.cyvarel.example;

import android.provider.Settings;

import com.cyvarel.loginpaysdk.TestDevice;
import com.cyvarel.loginpaysdk.UnityAuthInterface;
import com.cyvarel.loginpaysdk.net.ApiEndpoints;
import com.cyvarel.stubs.PaymentServer;
import com.cyvarel.stubs.SignInServer;
import com.cyvarel.stubs.UserCenterApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Unity game's part on a Robolectric device: starts UnityAuthInterface as the Unity
 * player starts its activity and calls it as a game would, against the stand-ins on loopback.
 * UnityPlayer prints every message the game receives. Run: mvn -q -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void playTheGame() throws Exception {
        // start() returns the server itself, so it can be chained here; PaymentServer's start is
        // called on its own line.
        SignInServer signIn = new SignInServer().start();
        PaymentServer payment = new PaymentServer();
        payment.start();
        try {
            // the game's manifest meta-data
            TestDevice.setMetaData("pico_app_id", "demo-app");
            TestDevice.setMetaData("pico_app_key", "demo-app-key");
            TestDevice.setMetaData("pico_scope", UserCenterApp.SCOPE);
            TestDevice.setMetaData("pico_redirectUrl", "https://demo.game.example/back");
            TestDevice.setMetaData("pico_merchant_id", "demo-merchant");
            TestDevice.setMetaData("pico_pay_key", "demo-pay-key");

            // the servers and the headset's user center, all on this machine
            signIn.addApp("demo-app", "demo-app-key");
            // addUser gives the user that signIn then marks as signed in, so the user center has a
            // token to hand over.
            signIn.signIn(signIn.addUser("player-1", new JSONObject().put("nickname", "Player One")));
            payment.addMerchant("demo-app", "demo-merchant", "demo-pay-key");
            // BASE_URL is a static that every request reads when it is made, so it has to change
            // before the activity is built and makes its first call.
            ApiEndpoints.BASE_URL = signIn.baseUrl();
            Settings.Global.putString(TestDevice.app().getContentResolver(), "paymentsdk_pay_url", payment.url());
            UserCenterApp.install(TestDevice.app(), signIn, true);

            // setup() takes the activity through create, start and resume, as the Unity player
            // would when it starts it.
            UnityAuthInterface game = Robolectric.buildActivity(UnityAuthInterface.class).setup().get();

            game.authSSO();
            // The raw JSON is kept, because getUserAPI and refreshTokeAPI take it back whole.
            String tokens = TestDevice.nextUnityMessage("LoginCallback");
            JSONObject login = new JSONObject(tokens);
            String accessToken = login.getString("access_token");
            String openId = login.getString("open_id");

            game.getUserAPI(tokens);
            TestDevice.nextUnityMessage("UserInfoCallback");

            game.refreshTokeAPI("demo-app", tokens);
            login = new JSONObject(TestDevice.nextUnityMessage("LoginCallback"));
            // Later payment calls use the refreshed access token, not the one from the first
            // login.
            accessToken = login.getString("access_token");

            game.initPay();
            game.getBalance(accessToken, openId, "PIC", 30);
            TestDevice.nextUnityMessage("QueryOrPayCallback");

            String order = "{\"order_id\":\"demo-order-1\",\"total\":\"30\",\"subject\":\"30 gems\"}";
            game.payOrder(accessToken, openId, order);
            // The "msg" of payOrder's reply is the prepay id that paySingle needs.
            String prepayId = new JSONObject(TestDevice.nextUnityMessage("QueryOrPayCallback")).getString("msg");

            game.paySingle(accessToken, openId, prepayId);
            TestDevice.nextUnityMessage("QueryOrPayCallback");

            game.queryOrder("demo-order-1");
            TestDevice.nextUnityMessage("QueryOrPayCallback");

            game.pay(accessToken, openId, "{\"order_id\":\"demo-order-2\",\"total\":\"30\",\"subject\":\"30 gems\"}");
            TestDevice.nextUnityMessage("QueryOrPayCallback");
        } finally {
            // Runs even when a step throws, so the loopback servers don't outlive the test.
            signIn.close();
            payment.close();
        }
    }
}
