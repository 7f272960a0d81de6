/*
 * Drives payment through the UnityAuthInterface activity and through PicoPay's own API against a
 * local PaymentServer, whose address comes from the paymentsdk_pay_url global setting. Unity-side
 * calls answer with QueryOrPayCallback messages, read in order through reply() and code(). Native
 * calls answer through a PaySdkCallBack that appends "code msg" to replies. setUp first clears the
 * PicoPay and PayRequester singletons and queued Unity messages, so each test's initPay or
 * getInstance starts from the meta-data that test sets. The tests check both the returned codes
 * and the server's stored orders and balances, which show whether money actually moved.
 */
package com.cyvarel.loginpaysdk.pay;

import static com.cyvarel.loginpaysdk.TestDevice.app;
import static com.cyvarel.loginpaysdk.TestDevice.setMetaData;
import static com.cyvarel.loginpaysdk.TestDevice.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvarel.loginpaysdk.TestDevice;
import com.cyvarel.loginpaysdk.UnityAuthInterface;
import com.cyvarel.loginpaysdk.pay.model.PayOrder;
import com.cyvarel.stubs.PaymentServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Payment from UnityAuthInterface, and PicoPay's confirmation screen and merchant set by code,
 * against the payment stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private PaymentServer server;
    private UnityAuthInterface game;
    /** What a native caller's PaySdkCallBack received, as "code msg". */
    private final List<String> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        resetPicoPay();
        server = new PaymentServer();
        server.addMerchant("app1", "mch1", "key1");
        server.start();
        Settings.Global.putString(app().getContentResolver(), "paymentsdk_pay_url", server.url());
        setMetaData("pico_app_id", "app1");
        setMetaData("pico_merchant_id", "mch1");
        setMetaData("pico_pay_key", "key1");
        game = Robolectric.buildActivity(UnityAuthInterface.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Drops PicoPay's and PayRequester's process-wide state and Unity's old messages. */
    static void resetPicoPay() throws Exception {
        // Each of the two classes keeps its single instance in a static field named instance;
        // setting it to null by reflection makes the next getInstance build a fresh object.
        for (Class<?> type : new Class<?>[] {PicoPay.class, PayRequester.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // isStart is static as well and would otherwise carry from one test into the next.
        PicoPay.isStart = false;
        // Locks MESSAGES while clearing it, the same monitor the lock implies other writers use,
        // so no message is added halfway through the clear.
        synchronized (UnityPlayer.MESSAGES) {
            UnityPlayer.MESSAGES.clear();
        }
    }

    /** The next QueryOrPayCallback message. */
    private static JSONObject reply() throws Exception {
        // Waits for the next message addressed to the QueryOrPayCallback method and parses it; its
        // JSON holds code and msg.
        return new JSONObject(TestDevice.nextUnityMessage("QueryOrPayCallback"));
    }

    private static String code() throws Exception {
        return reply().getString("code");
    }

    /**
     * Builds order JSON with the total as a string and a fixed subject.
     */
    private static String order(String id, int total) {
        return "{\"order_id\":\"" + id + "\",\"total\":\"" + total + "\",\"subject\":\"gems\"}";
    }

    /**
     * setCallBackUnity routes this PicoPay's replies to the callback below, so native tests read
     * them from replies.
     */
    private PicoPay nativePay() {
        PicoPay pay = PicoPay.getInstance(app());
        pay.setCallBackUnity(new PaySdkCallBack() {
            @Override
            public void callback(String code, String msg) {
                replies.add(code + " " + msg);
            }

            @Override
            public void exceptionCallBack(String msg) {
                replies.add("exception " + msg);
            }
        });
        return pay;
    }

    /** Waits for the next native reply and takes it. */
    private String nextReply() {
        waitFor(() -> !replies.isEmpty());
        return replies.remove(0);
    }

    @Test
    public void initPayVerifiesTheMerchantAndTakesTheAddressFromTheSetting() throws Exception {
        game.initPay();
        // msg must equal the prepay id the server stored for o1, which shows initPay accepted the
        // merchant and used the address from the setting.
        game.payOrder("tok", "u1", order("o1", 30));
        JSONObject placed = reply();
        assertEquals("13000", placed.getString("code"));
        assertEquals(server.order("o1").get("prepay_id"), placed.getString("msg"));
    }

    @Test
    public void initPayWithAValueMissingRefusesPayments() throws Exception {
        // With one merchant value missing, initPay answers 11001, and payOrder, paySingle and
        // queryOrder each answer 11003, with o1 never placed.
        setMetaData("pico_merchant_id", null);
        game.initPay();
        assertEquals("11001", code());
        game.payOrder("tok", "u1", order("o1", 30));
        assertEquals("11003", code());
        game.paySingle("tok", "u1", "P1");
        assertEquals("11003", code());
        game.queryOrder("o1");
        assertEquals("11003", code());
        assertNull(server.order("o1"));
    }

    @Test
    public void getBalanceTellsFundedFromUnfundedAndChecksItsInput() throws Exception {
        server.fund("u1", 50);
        game.initPay();
        // For the same amount of 50, u1 with a balance of 50 gets 12004 and unfunded u2 gets
        // 12003; an empty token gives 10001 and an amount of 0 gives 10002.
        game.getBalance("tok", "u1", "PIC", 50);
        assertEquals("12004", code());
        game.getBalance("tok", "u2", "PIC", 50);
        assertEquals("12003", code());
        game.getBalance("", "u1", "PIC", 50);
        assertEquals("10001", code());
        game.getBalance("tok", "u1", "PIC", 0);
        assertEquals("10002", code());
    }

    @Test
    public void payRunsBalanceOrderAndChargeForAFundedAccount() throws Exception {
        server.fund("u1", 100);
        game.initPay();
        // pay checks the balance, places the order and charges it in one call, yet only one
        // message, the final 12000, reaches Unity, since MESSAGES is empty after it is read.
        game.pay("tok", "u1", order("o1", 30));
        assertEquals("12000", code());
        assertEquals("SUCCESS", server.order("o1").get("trade_status"));
        // The order is stored under the caller's open id, and 30 is taken from 100, leaving 70.
        assertEquals("u1", server.order("o1").get("open_id"));
        assertEquals(70, server.balance("u1"));
        assertTrue(UnityPlayer.MESSAGES.isEmpty());
        // the flow is over: a plain order now answers with its prepay id and charges nothing
        game.payOrder("tok", "u1", order("o2", 30));
        assertEquals("13000", code());
        assertEquals(70, server.balance("u1"));
    }

    @Test
    public void payStopsAtTheBalanceOrTheMissingAmount() throws Exception {
        server.fund("u2", 100);
        game.initPay();
        // Only u2 was funded, so pay for u1 stops at 12003 before any order is placed.
        game.pay("tok", "u1", order("o1", 30));
        assertEquals("12003", code());
        assertNull(server.order("o1"));
        // An order with no total answers 10002, the same code getBalance gives for an amount of 0.
        game.pay("tok", "u1", "{\"order_id\":\"o2\"}");
        assertEquals("10002", code());
        // a stopped flow does not charge the next plain order
        game.payOrder("tok", "u2", order("o3", 30));
        assertEquals("13000", code());
        assertEquals(100, server.balance("u2"));
    }

    @Test
    public void payByPayCodeOrdersAndCharges() throws Exception {
        // The pay code sets the price, so gem10 stores a total_fee of "10" even though the order
        // names no total.
        server.addPayCode("gem10", 10);
        server.fund("u1", 10);
        game.initPay();
        game.pay("tok", "u1", "{\"order_id\":\"o1\",\"pay_code\":\"gem10\"}");
        assertEquals("12000", code());
        assertEquals("10", server.order("o1").get("total_fee"));
        // The balance is now 0, so the second pay answers 12001 with a non-empty message; the
        // unknown pay code then answers PAY_CODE_NOT_EXIST.
        game.pay("tok", "u1", "{\"order_id\":\"o2\",\"pay_code\":\"gem10\"}");
        JSONObject refused = reply();
        assertEquals("12001", refused.getString("code"));
        assertFalse(refused.getString("msg").isEmpty());
        game.pay("tok", "u1", "{\"order_id\":\"o3\",\"pay_code\":\"none\"}");
        assertEquals("PAY_CODE_NOT_EXIST", code());
        // After funding again, a plain payOrder answers 13000 and the balance stays 10, so the
        // pay-code flow charges nothing further.
        server.fund("u1", 10);
        game.payOrder("tok", "u1", order("o4", 10));
        assertEquals("13000", code());
        assertEquals(10, server.balance("u1"));
    }

    @Test
    public void payOrderAnswersThePrepayIdOrTheOrderError() throws Exception {
        game.initPay();
        game.payOrder("tok", "u1", order("o1", 30));
        String prepayId = reply().getString("msg");
        assertEquals(server.order("o1").get("prepay_id"), prepayId);
        // Placing o1 a second time answers with the server's ORDER_EXIST code, and text that is
        // not JSON answers 15000.
        game.payOrder("tok", "u1", order("o1", 30));
        assertEquals("ORDER_EXIST", code());
        game.payOrder("tok", "u1", "{not json");
        assertEquals("15000", code());
    }

    @Test
    public void paySingleChargesAPrepayIdWhenFunded() throws Exception {
        server.fund("u1", 30);
        game.initPay();
        game.payOrder("tok", "u1", order("o1", 30));
        String prepayId = reply().getString("msg");
        // paySingle charges the prepay id from an earlier payOrder. With the balance used up, the
        // next one answers 12001 and o2 stays NOTPAY. An empty prepay id answers 15001.
        game.paySingle("tok", "u1", prepayId);
        assertEquals("12000", code());
        assertEquals("SUCCESS", server.order("o1").get("trade_status"));
        game.payOrder("tok", "u1", order("o2", 30));
        game.paySingle("tok", "u1", reply().getString("msg"));
        assertEquals("12001", code());
        assertEquals("NOTPAY", server.order("o2").get("trade_status"));
        game.paySingle("tok", "u1", "");
        assertEquals("15001", code());
    }

    @Test
    public void queryOrderAnswersTheOrderAndRejectsABadSignature() throws Exception {
        game.initPay();
        game.payOrder("tok", "u1", order("o1", 30));
        reply();
        game.queryOrder("o1");
        JSONObject found = reply();
        assertEquals("14000", found.getString("code"));
        // msg carries the stored order as JSON text, using the server's field names out_trade_no,
        // total_fee and trade_status.
        JSONObject stored = new JSONObject(found.getString("msg"));
        assertEquals("o1", stored.getString("out_trade_no"));
        assertEquals("30", stored.getString("total_fee"));
        assertEquals("NOTPAY", stored.getString("trade_status"));
        game.queryOrder("o9");
        assertEquals("14001", code());
        // Once replies are signed wrongly, the query first sends an "exception" code and then a
        // further message that is not 14000, so the badly signed order is not reported as found.
        server.signWrongly(true);
        game.queryOrder("o1");
        assertEquals("exception", code());
        assertNotEquals("14000", code());
    }

    @Test
    public void repliesFromAnotherMerchantAreRefused() throws Exception {
        // The server pairs app1 only with mch1, so mch2 makes getBalance answer
        // APP_ID_MCHID_NOT_MATCH.
        setMetaData("pico_merchant_id", "mch2");
        game.initPay();
        game.getBalance("tok", "u1", "PIC", 50);
        assertEquals("APP_ID_MCHID_NOT_MATCH", code());
    }

    @Test
    public void confirmationScreenShowsTheSumAndPlacesOrCancels() throws Exception {
        // With setShowUI(true), payOrder opens the confirmation screen and places nothing until a
        // button is pressed.
        PicoPay pay = nativePay().setShowUI(true);
        pay.payOrder("tok", "u1", PayOrder.parse(order("o1", 30)));
        Activity screen = screen("30");
        // The first label's button shows a loading dialog and finishes the screen; the dialog is
        // hidden again once the 13000 reply with o1's prepay id has arrived.
        click(screen, "确认");
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertTrue(screen.isFinishing());
        String placed = nextReply();
        assertEquals("13000 " + server.order("o1").get("prepay_id"), placed);
        assertFalse(loading.isShowing());

        pay.payOrder("tok", "u1", PayOrder.parse(order("o2", 20)));
        // The second label's button answers 14002, and o2 never reaches the server.
        click(screen("20"), "取消");
        assertTrue(nextReply().startsWith("14002 "));
        assertNull(server.order("o2"));
    }

    /** Starts the confirmation screen PicoPay asked for and checks the sum it shows. */
    private static Activity screen(String sum) {
        // PicoPay was built on the application context, and starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK, which the test requires.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(PayValidationSingleActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Activity screen = Robolectric.buildActivity(PayValidationSingleActivity.class, intent).setup().get();
        // The screen's layout is the first child of the content view; its first child is the tip,
        // and the click helper treats every child as a TextView.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The tip must equal PayRequester.getConsumeTip for the order's total, for example "30"
        // for o1.
        assertEquals(PayRequester.getConsumeTip(sum), ((TextView) layout.getChildAt(0)).getText().toString());
        return screen;
    }

    private static void click(Activity screen, String label) {
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Clicks the first child whose text equals the label; if none matches, the test fails with
        // an AssertionError naming it.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (label.equals(((TextView) child).getText().toString())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    @Test
    public void merchantSetByCodeLetsPaymentsRun() throws Exception {
        // With the app id, merchant id and pay key removed, creating PicoPay already answers
        // 11001, and merchantVerification with an empty key answers 11001 again.
        setMetaData("pico_app_id", null);
        setMetaData("pico_merchant_id", null);
        setMetaData("pico_pay_key", null);
        PicoPay pay = nativePay();
        assertTrue(nextReply().startsWith("11001 "));
        pay.merchantVerification("app1", "mch1", "");
        assertTrue(nextReply().startsWith("11001 "));
        // Given all three values, the same PicoPay accepts payOrder, whose reply is 13000 followed
        // by a prepay id beginning with P.
        pay.merchantVerification("app1", "mch1", "key1");
        pay.payOrder("tok", "u1", PayOrder.parse(order("o1", 30)));
        assertTrue(nextReply().startsWith("13000 P"));

        // A second round gives the ids by meta-data and only the pay key by setAppPayKey. The
        // server still holds o1 from above, so the query answers 14000 and sends exactly one
        // reply.
        resetPicoPay();
        setMetaData("pico_app_id", "app1");
        setMetaData("pico_merchant_id", "mch1");
        PicoPay.getInstance(app()).setAppPayKey(app(), "key1");
        nativePay().queryOrders("", "o1");
        assertTrue(nextReply().startsWith("14000 "));
        assertTrue(replies.isEmpty());
    }
}
