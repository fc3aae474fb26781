/*
 * Robolectric tests for buying in-game items: Pay requests from the game through
 * PlatformSDKSelmeFen, direct JMSDK.buyItem calls with their answer codes, the payment screen's
 * card, bank and Google Play options, and the detours Pay takes when the balance is short, nobody
 * is signed in, or a phone must be verified first. Balances are set and read through the test
 * server, and a completed purchase is observed as the PAID message sent to Unity. pay builds the
 * JSON order the game would send, buy runs one buyItem call and waits for its answer, and topUp
 * fills in the card form.
 */
package vn.com.jm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vn.com.jm.sdk.util.Billing;
import vn.selmefen.jm06.PlatformSDKSelmeFen;
import vn.selmefen.jm06.Unity3DCallback;

public class PaymentTest extends SdkTestCase {
    /**
     * Unity callback for a successful purchase; the message text is wrapped in braces inside the
     * data string.
     */
    private static final String PAID = "{\"callbackType\":\"Pay\",\"code\":\"0\",\"data\":\"{Payment success! You get 02 extra minutes.}\"}";

    @Test
    public void payWithEnoughBalanceBuysTheItem() {
        initSdk();
        int id = register("buyer1", "secret");
        server.credit(id, 500);
        pay(100, "order-1");
        waitFor(() -> sent(PAID));
        // A successful purchase increments "extra_times" in the player preferences and charges the
        // price: 500 - 100 = 400.
        assertEquals(1, game.getSharedPreferences(PlatformSDKSelmeFen.PLAYER_INFO, Context.MODE_PRIVATE).getInt("extra_times", 0));
        assertEquals(400, server.balance(id));
    }

    @Test
    public void buyItemAnswerCodes() {
        initSdk();
        int id = register("buyer2", "secret");
        server.credit(id, 500);
        List<String> errors = new ArrayList<String>();
        // Both outcomes go into one list, so buy can take each call's answer in order.
        PaymentCallback callback = new PaymentCallback() {
            public void onPaymentSuccess() {
                errors.add("success");
            }

            public void onPaymentError(String errorMessage) {
                errors.add(errorMessage);
            }
        };
        // One success, then refusals: unknown target account 99999 gives error_10, reusing "ref-1"
        // gives error_11, price 0 gives error_44, an empty item name gives the generic error and a
        // wrong service key gives error_40.
        buy(id, id, "gem", 100, "ref-1", callback, errors, "success");
        buy(id, 99999, "gem", 100, "ref-2", callback, errors, JMSDK.getString("miki_sdk_buyitem_error_10"));
        buy(id, id, "gem", 100, "ref-1", callback, errors, JMSDK.getString("miki_sdk_buyitem_error_11"));
        buy(id, id, "gem", 0, "ref-3", callback, errors, JMSDK.getString("miki_sdk_buyitem_error_44"));
        buy(id, id, "", 100, "ref-4", callback, errors, JMSDK.getString("miki_sdk_buyitem_error"));
        JMSDK.gameServiceKey = "not-the-key";
        buy(id, id, "gem", 100, "ref-5", callback, errors, JMSDK.getString("miki_sdk_buyitem_error_40"));
        // Only the first call charged the account, leaving 500 - 100 = 400.
        assertEquals(400, server.balance(id));

        // Pay with the already used order id is refused with code -1, and the same message is
        // shown as a toast.
        pay(100, "ref-1");
        String refused = "{\"callbackType\":\"Pay\",\"code\":\"-1\",\"data\":\"{" + JMSDK.getString("miki_sdk_buyitem_error_11") + "}\"}";
        waitFor(() -> sent(refused));
        waitForToast(JMSDK.getString("miki_sdk_buyitem_error_11"));
    }

    @Test
    public void callbackDataWithQuotesAndLinesReachesUnityAsOneJsonString() throws Exception {
        // Quotes, a newline and a backslash must all survive escaping into the Unity message.
        Unity3DCallback.doPayResultCallback(-1, "The card \"VIP 100\" was refused\nTry C:\\cards");
        String message = com.unity3d.player.UnityPlayer.sentMessages.get(0);
        // The JSON sits after the first '(' and before the final character, so this cuts it out
        // and parses it.
        JSONObject json = new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
        assertEquals("{The card \"VIP 100\" was refused\nTry C:\\cards}", json.getString("data"));
    }

    @Test
    public void notEnoughBalanceOpensPaymentAndBuysAfterACardTopUp() {
        initSdk();
        int id = register("buyer3", "secret");
        pay(100, "order-3");
        // With a zero balance Pay opens PaymentActivity asynchronously, so the test waits until an
        // activity has been started.
        waitFor(() -> shadowOf(game.getApplication()).peekNextStartedActivity() != null);
        PaymentActivity payment = startNext(game, PaymentActivity.class);
        // issueCard returns {code, serial}; topping up 200 and then buying for 100 leaves 200 -
        // 100 = 100.
        String[] card = server.issueCard("vtt", 200);
        topUp(payment, card[0], card[1]);
        waitFor(() -> sent(PAID));
        assertEquals(100, server.balance(id));
    }

    @Test
    public void notSignedInOpensLoginAndBuysAfterSigningIn() {
        initSdk();
        int id = register("buyer4", "secret");
        server.credit(id, 300);
        PlatformSDKSelmeFen.Logout("");
        pay(100, "order-4");
        LoginActivity login = startNext(game, LoginActivity.class);
        // The "continue_buying" extra marks a login started by Pay, so the purchase resumes after
        // sign-in and charges 300 - 100 = 200.
        assertTrue(login.getIntent().getBooleanExtra("continue_buying", false));
        type(login, R.id.miki_sdk_login_txt_username, "buyer4");
        type(login, R.id.miki_sdk_login_txt_password, "secret");
        login.btnLoginClick(null);
        waitFor(() -> sent(PAID));
        assertEquals(200, server.balance(id));
    }

    @Test
    public void requiredPhoneVerificationComesFirst() {
        // Phone activation is required only while this flag is on; finally turns it off again for
        // other tests.
        server.phoneActivateEnabled = true;
        try {
            initSdk();
            int id = register("buyer5", "secret");
            server.credit(id, 300);
            pay(100, "order-5");
            InGameActivity verify = startNext(game, InGameActivity.class);
            verify.btnGetCodeClick(null);
            waitForToast(JMSDK.getString("miki_sdk_phone_empty"));
            type(verify, R.id.miki_sdk_txt_phone_number, "12");
            verify.btnGetCodeClick(null);
            // "12" is too short for a phone number and is refused with error_20.
            waitForToast(JMSDK.getString("miki_sdk_getcode_error_20"));
            type(verify, R.id.miki_sdk_txt_phone_number, "0912345678");
            verify.btnGetCodeClick(null);
            waitFor(() -> verify.findViewById(R.id.miki_sdk_txt_activation_code) != null);
            // Types a code that surely differs from the real one: "111111" if the real code is
            // "000000", otherwise "000000", so activation must fail with error_10.
            type(verify, R.id.miki_sdk_txt_activation_code, "000000".equals(server.codeSentTo("0912345678")) ? "111111" : "000000");
            verify.btnActiveClick(null);
            waitForToast(JMSDK.getString("miki_sdk_activation_error_10"));
            type(verify, R.id.miki_sdk_txt_activation_code, server.codeSentTo("0912345678"));
            verify.btnActiveClick(null);
            waitFor(() -> sent(PAID));
            assertTrue(JMSDK.getCurrentAccount().isPhoneVerified());
        } finally {
            server.phoneActivateEnabled = false;
        }
    }

    @Test
    public void paymentScreenShowsTheAccountAndChecksTheCard() {
        initSdk();
        int id = register("buyer6", "secret");
        server.credit(id, 50);
        PaymentActivity payment = openPayment();
        // The ki line ends with the current balance, 50.
        waitFor(() -> text(payment, R.id.miki_sdk_view_payment_txt_ki).endsWith(" 50"));
        assertEquals(JMSDK.getString("miki_sdk_view_payment_txt_account") + " buyer6", text(payment, R.id.miki_sdk_view_payment_txt_account));
        assertEquals(View.VISIBLE, payment.findViewById(R.id.miki_sdk_btn_payment_inapp).getVisibility());

        payment.showCardPaymentView(null);
        assertEquals(JMSDK.getString("miki_sdk_payment_card"), text(payment, R.id.miki_sdk_payment_card));
        assertEquals(JMSDK.getString("miki_sdk_hint_txt_card_list"), text(payment, R.id.miki_sdk_card_selected));
        payment.btnCardPaymentClick(null);
        waitForToast(JMSDK.getString("miki_sdk_payment_card_type_empty"));
        payment.showCardList(null);
        // Item 1 of the card type list is Mobifone; topUp picks item 0.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Mobifone", text(payment, R.id.miki_sdk_card_selected));
        payment.btnCardPaymentClick(null);
        waitForToast(JMSDK.getString("miki_sdk_payment_card_code_empty"));
        type(payment, R.id.miki_sdk_txt_card_code, "1234567890123");
        payment.btnCardPaymentClick(null);
        waitForToast(JMSDK.getString("miki_sdk_payment_card_serial_empty"));
        type(payment, R.id.miki_sdk_txt_card_serial, "12345678901");
        payment.btnCardPaymentClick(null);
        // A well-formed card unknown to the server gives error 4003.
        waitForToast(JMSDK.getString("miki_sdk_payment_card_error_4003"));

        String[] card = server.issueCard("vms", 100);
        type(payment, R.id.miki_sdk_txt_card_code, card[0]);
        type(payment, R.id.miki_sdk_txt_card_serial, card[1]);
        payment.btnCardPaymentClick(null);
        waitForToast(JMSDK.getString("miki_sdk_payment_card_success"));
        // The issued card adds 100 to the 50 already there: 150.
        assertEquals(150, JMSDK.currentAccount.getAccountBalance());
        // Resets toasts so the success toast cannot satisfy the next wait; using the same card
        // again must give error 4005.
        ShadowToast.reset();
        payment.btnCardPaymentClick(null);
        waitForToast(JMSDK.getString("miki_sdk_payment_card_error_4005"));
    }

    @Test
    public void bankPageAndExchangeRatesAndBack() {
        initSdk();
        int id = register("buyer7", "secret");
        PaymentActivity payment = openPayment();
        payment.showBankingPaymentView(null);
        String url = shadowOf((WebView) startNext(payment, WebDialog.class).findViewById(R.id.miki_sdk_webpage)).getLastLoadedUrl();
        // The bank URL carries account id, game, server, reference, IP, an empty "co" and a time
        // "dt"; "sn" is the MD5 of the account id, the payment key and that same time.
        assertTrue(url.startsWith(server.url() + "page/bank?ai=" + id + "&gi=jm06&si=206&ci=jm06_test&ip=127.0.0.1&co=&dt="));
        String time = url.replaceAll(".*&dt=(\\d+)&.*", "$1");
        assertTrue(url.endsWith("&sn=" + Utils.md5(id + "jm06-payment-key" + time)));

        payment.showCardPaymentView(null);
        payment.btnShowExchangeRateClick(null);
        ListView rates = (ListView) payment.findViewById(R.id.miki_sdk_list_exchange_rate_item);
        // The rate table lists three rows, as many as the three card references loaded by initSdk.
        assertEquals(3, rates.getAdapter().getCount());
        assertEquals(JMSDK.getString("miki_sdk_payment_exchange_rate_table"), text(payment, R.id.miki_sdk_payment_exchange_rate));
        assertEquals("Thẻ 50000 đ", ((TextView) rates.getAdapter().getView(1, null, rates)
                .findViewById(R.id.miki_sdk_card_refs_item_text)).getText().toString());

        payment.btnBackClick(null);
        startNext(payment, InGameActivity.class);
    }

    @Test
    public void googlePlayUnpaidSendsNothingAndPaidTopsUpAndBuys() {
        initSdk();
        int id = register("buyer8", "secret");
        pay(1000, "order-8");
        waitFor(() -> shadowOf(game.getApplication()).peekNextStartedActivity() != null);
        PaymentActivity payment = startNext(game, PaymentActivity.class);
        payment.showInAppPaymentView(null);
        ListView items = (ListView) payment.findViewById(R.id.miki_sdk_list_inapp_item);
        // Two in-app items are listed, as many as the two card items loaded by initSdk.
        assertEquals(2, items.getAdapter().getCount());
        assertEquals(JMSDK.getString("miki_sdk_payment_google_play"), text(payment, R.id.miki_sdk_payment_google_play));
        items.performItemClick(null, 1, 1);
        waitFor(() -> true);
        // While Billing is unpaid the purchase sends nothing and the balance stays 0.
        assertEquals(0, server.balance(id));
        try {
            // setPaid(true) lets the purchase go through; finally resets it for other tests.
            Billing.setPaid(true);
            items.performItemClick(null, 1, 1);
            waitFor(() -> sent(PAID));
        } finally {
            Billing.setPaid(false);
        }
        // The balance is 0 again, so the Google Play top-up was spent on the 1000 order that
        // completed.
        assertEquals(0, server.balance(id));
    }

    private PaymentActivity openPayment() {
        return Robolectric.buildActivity(PaymentActivity.class, new Intent(game, PaymentActivity.class)).setup().get();
    }

    private static void topUp(PaymentActivity payment, String code, String serial) {
        payment.showCardPaymentView(null);
        payment.showCardList(null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        type(payment, R.id.miki_sdk_txt_card_code, code);
        type(payment, R.id.miki_sdk_txt_card_serial, serial);
        payment.btnCardPaymentClick(null);
    }

    private static void pay(int amount, String order) {
        // Amount is sent as a JSON string, as the game passes it.
        PlatformSDKSelmeFen.Pay("{\"ProductName\":\"gem\",\"Amount\":\"" + amount + "\",\"strOrderID\":\"" + order + "\"}");
    }

    private void buy(int from, int to, String item, int price, String ref, PaymentCallback callback,
            List<String> answers, String expected) {
        JMSDK.buyItem(game, from, to, item, price, ref, callback);
        // Waits until the callback has answered, then removes that answer so the list is empty for
        // the next call.
        waitFor(() -> answers.size() > 0);
        assertEquals(expected, answers.remove(0));
    }
}
