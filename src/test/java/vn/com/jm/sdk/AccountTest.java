/*
 * Robolectric tests for the account-facing parts of the SDK, driven through the
 * PlatformSDKSelmeFen entry points and by calling activity click handlers directly. They cover the
 * floating in-game icon, the in-game menu, the account screen's profile, email, SMS, password and
 * language flows, device-token bookkeeping, push notifications and a failed account load. Most
 * tests call initSdk, sign up a fresh account with register, and then wait on toasts or predicates
 * before asserting. Tests that change shared static state (server flags, JMSDK.MIKI_REST_URL)
 * restore it in finally blocks so later tests start from the defaults.
 */
package vn.com.jm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import vn.selmefen.jm06.PlatformSDKSelmeFen;

public class AccountTest extends SdkTestCase {
    @Test
    public void inGameIconIsPlacedDraggedSnappedAndTapped() {
        initSdk();
        register("icon1", "secret");
        // The icon position saved under "X" and "Y" must be restored when the game starts; the
        // params assertions below check that 20 and 40 come back.
        JMSDK.pref.edit().putInt("X", 20).putInt("Y", 40).commit();
        PlatformSDKSelmeFen.PlayGame("1");
        // The icon is attached through posted work, so the main looper has to idle before
        // isAttachedToWindow turns true.
        ShadowLooper.idleMainLooper();
        assertTrue(JMSDK.inGameIcon.isAttachedToWindow());
        assertEquals("1", JMSDK.serverId);
        assertEquals(20, JMSDK.params.x);
        assertEquals(40, JMSDK.params.y);

        View image = JMSDK.inGameIcon.getChildAt(0);
        // A drag moves the icon by the finger's delta: (130-100, 150-100) = (30, 50), so params go
        // from (20, 40) to (50, 90).
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_MOVE, 130, 150);
        assertEquals(50, JMSDK.params.x);
        assertEquals(90, JMSDK.params.y);
        // On release the icon snaps to the nearer side edge; at x = 50 that is the left edge, so x
        // becomes 0.
        touch(image, MotionEvent.ACTION_UP, 130, 150);
        assertEquals(0, JMSDK.params.x);
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        // A 300 px move to the right carries the icon past the middle, so release snaps it to the
        // right edge, whose x equals the display width in pixels.
        touch(image, MotionEvent.ACTION_MOVE, 400, 100);
        touch(image, MotionEvent.ACTION_UP, 400, 100);
        int width = game.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, JMSDK.params.x);

        // A 1 px movement between down and up is treated as a tap rather than a drag, so it opens
        // the InGameActivity menu once the looper runs.
        touch(image, MotionEvent.ACTION_DOWN, 100, 100);
        touch(image, MotionEvent.ACTION_UP, 101, 100);
        ShadowLooper.idleMainLooper();
        startNext(game, InGameActivity.class);

        // Pause writes the snapped x to the "X" preference and removes the icon; Resume puts it
        // back at that same x.
        PlatformSDKSelmeFen.Pause();
        assertEquals(width, JMSDK.pref.getInt("X", 0));
        assertFalse(JMSDK.inGameIconAdded);
        PlatformSDKSelmeFen.Resume();
        ShadowLooper.idleMainLooper();
        assertTrue(JMSDK.inGameIcon.isAttachedToWindow());
        assertEquals(width, JMSDK.params.x);
        // Keeps the attached view itself, so the check after Logout tests that exact view whatever
        // JMSDK.inGameIcon refers to later.
        View shown = JMSDK.inGameIcon;
        PlatformSDKSelmeFen.Logout("");
        ShadowLooper.idleMainLooper();
        assertFalse(shown.isAttachedToWindow());
    }

    @Test
    public void menuButtonsOpenTheirScreens() {
        // The flag is off only while initSdk runs, yet the menu later hides the support button, so
        // the setting takes effect from what initSdk loaded.
        server.supportButtonEnabled = false;
        try {
            initSdk();
        } finally {
            server.supportButtonEnabled = true;
        }
        register("menu1", "secret");
        // setup() takes the activity through create, start and resume, so the menu is opened
        // directly instead of by tapping the icon.
        InGameActivity menu = Robolectric.buildActivity(InGameActivity.class, new Intent(game, InGameActivity.class)).setup().get();
        assertEquals("Vô Song Tây Du", text(menu, R.id.miki_sdk_view_ingame_txt_game_name));
        assertEquals("Tài khoản", text(menu, R.id.miki_sdk_btn_account));
        assertEquals(View.VISIBLE, menu.findViewById(R.id.miki_sdk_btn_home).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.miki_sdk_btn_suport).getVisibility());
        menu.btnHomeClick(null);
        WebDialog home = startNext(menu, WebDialog.class);
        WebView page = (WebView) home.findViewById(R.id.miki_sdk_webpage);
        assertEquals(server.url() + "page/home", shadowOf(page).getLastLoadedUrl());
        // The shadow WebView only records URLs, so the client callbacks are invoked by hand to
        // check that the progress bar shows on page start and hides on finish.
        shadowOf(page).getWebViewClient().onPageStarted(page, server.url() + "page/home", null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.miki_sdk_progress_bar).getVisibility());
        shadowOf(page).getWebViewClient().onPageFinished(page, server.url() + "page/home");
        assertEquals(View.GONE, home.findViewById(R.id.miki_sdk_progress_bar).getVisibility());
        // Calling the handler directly still opens a WebDialog even though the support button is
        // GONE.
        menu.btnSupportClick(null);
        startNext(menu, WebDialog.class);
        menu.btnRechargeClick(null);
        startNext(menu, PaymentActivity.class);
        menu.btnAccountClick(null);
        AccountActivity account = startNext(menu, AccountActivity.class);
        // Both the back key and the close button must lead back to the in-game menu.
        account.onBackPressed();
        startNext(account, InGameActivity.class);
        account.btnCloseClick(null);
        startNext(account, InGameActivity.class);
    }

    @Test
    public void detailsAreSavedAndTheEmailIsVerified() {
        initSdk();
        register("detail1", "secret");
        AccountActivity account = openAccount();
        // Account details load asynchronously; for a new account without a phone, the phone line
        // ending in the "not updated" text shows the load has finished.
        waitFor(() -> text(account, R.id.miki_sdk_txt_phone).endsWith(JMSDK.getString("miki_sdk_txt_not_update")));
        assertEquals(JMSDK.getString("miki_sdk_txt_account") + " detail1", text(account, R.id.miki_sdk_txt_account));

        account.showAccountDetails(null);
        assertEquals(JMSDK.getString("miki_sdk_txt_title"), text(account, R.id.miki_sdk_txt_title));
        assertEquals(View.VISIBLE, account.findViewById(R.id.miki_sdk_account_detail_ll_group_info).getVisibility());
        assertEquals(View.VISIBLE, account.findViewById(R.id.miki_sdk_txt_email_verify).getVisibility());
        assertEquals(View.INVISIBLE, account.findViewById(R.id.miki_sdk_txt_phone_verify).getVisibility());
        type(account, R.id.miki_sdk_edt_name, "Nguyen Van A");
        type(account, R.id.miki_sdk_edt_email, "a@example.com");
        account.findViewById(R.id.miki_sdk_edt_birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May, and the field shows the date
        // without zero padding as "1990-5-20".
        picker.updateDate(1990, 4, 20);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("1990-5-20", text(account, R.id.miki_sdk_edt_birthday));
        account.btnUpdaeProfileClick(null);
        waitForToast(JMSDK.getString("miki_sdk_toast_update_profile_success"));

        // After a successful update the screen reloads; waiting for the account line keeps
        // showAccountDetails from running against the old layout.
        waitFor(() -> account.findViewById(R.id.miki_sdk_txt_account) != null);
        account.showAccountDetails(null);
        waitFor(() -> text(account, R.id.miki_sdk_edt_birthday).equals("1990-5-20"));
        account.btnShowVerifyEmail(null);
        waitFor(() -> account.findViewById(R.id.miki_sdk_verify_email_edt_email_code) != null);
        // server.codeSentTo returns the code the test server issued for that address, standing in
        // for reading the email.
        type(account, R.id.miki_sdk_verify_email_edt_email_code, server.codeSentTo("a@example.com"));
        // "-1" is a wrong answer to the sum check, so the first attempt must be refused with the
        // answer-question toast before the correct sum is filled in.
        type(account, R.id.miki_sdk_verify_email_edt_answer, "-1");
        account.btnVerifyEmailClick(null);
        waitForToast(JMSDK.getString("miki_sdk_toast_change_password_answer_question"));
        answer(account, R.id.miki_sdk_verify_email_txt_question1, R.id.miki_sdk_verify_email_txt_question2, R.id.miki_sdk_verify_email_edt_answer);
        account.btnVerifyEmailClick(null);
        waitForToast(JMSDK.getString("miki_sdk_toast_verify_email_success"));
        // The verified flag on currentAccount updates after the request completes, hence the wait
        // instead of a direct assert.
        waitFor(() -> JMSDK.currentAccount.isEmailVerified());
    }

    @Test
    public void phoneIsVerifiedBySms() {
        initSdk();
        register("sms1", "secret");
        AccountActivity account = openAccount();
        account.showAccountDetails(null);
        type(account, R.id.miki_sdk_edt_phone, "0987654321");
        account.btnShowVerifySMS(null);
        waitFor(() -> account.findViewById(R.id.miki_sdk_verify_sms_edt_code) != null);
        type(account, R.id.miki_sdk_verify_sms_edt_code, server.codeSentTo("0987654321"));
        answer(account, R.id.miki_sdk_verify_sms_txt_question1, R.id.miki_sdk_verify_sms_txt_question2, R.id.miki_sdk_verify_sms_edt_answer);
        account.btnVerifySMSClick(null);
        waitForToast(JMSDK.getString("miki_sdk_toast_verify_sms_success"));
        // A verified phone is shown after a space at the end of the phone line.
        waitFor(() -> text(account, R.id.miki_sdk_txt_phone).endsWith(" 0987654321"));
        assertTrue(JMSDK.currentAccount.isPhoneVerified());
    }

    @Test
    public void changePasswordChecksItsFields() {
        initSdk();
        register("pass1", "secret");
        AccountActivity account = openAccount();
        account.btnChangePasswordClick(null);
        // With every field empty, the empty-password check fires first.
        account.btnChangPasswordOkClick(null);
        waitForToast(JMSDK.getString("miki_sdk_login_password_empty"));
        type(account, R.id.miki_sdk_edt_current_password, "wrong");
        type(account, R.id.miki_sdk_edt_new_password, "newpass");
        type(account, R.id.miki_sdk_edt_confirm_new_password, "other");
        // The wrong current password combined with a mismatched confirmation yields the not-match
        // toast, so the confirmation is compared before anything reaches the server.
        account.btnChangPasswordOkClick(null);
        waitForToast(JMSDK.getString("miki_sdk_toast_change_password_not_match"));
        type(account, R.id.miki_sdk_edt_confirm_new_password, "newpass");
        type(account, R.id.miki_sdk_edt_answer, "-1");
        account.btnChangPasswordOkClick(null);
        waitForToast(JMSDK.getString("miki_sdk_toast_change_password_answer_question"));
        answer(account, R.id.miki_sdk_txt_question1, R.id.miki_sdk_txt_question2, R.id.miki_sdk_edt_answer);
        // Once every local check passes, the wrong current password is rejected with the error
        // toast.
        account.btnChangPasswordOkClick(null);
        waitForToast(JMSDK.getString("miki_sdk_toast_change_password_error"));
        type(account, R.id.miki_sdk_edt_current_password, "secret");
        account.btnChangPasswordOkClick(null);
        waitForToast(JMSDK.getString("miki_sdk_toast_change_password_success"));

        // Signing in again with the new password proves the change was stored.
        PlatformSDKSelmeFen.Logout("");
        login("pass1", "newpass");
        waitForLogin();
    }

    @Test
    public void guestSetsItsFirstPassword() {
        initSdk();
        PlatformSDKSelmeFen.Login();
        startNext(game, LoginActivity.class).btnGetNewQuickPlayAccountClick(null);
        waitForLogin();
        String name = JMSDK.getCurrentAccount().getAccountName();
        AccountActivity account = openAccount();
        // For a quick-play guest the recharge button carries the set-password label; waiting for
        // it confirms the screen has recognised the guest.
        waitFor(() -> text(account, R.id.miki_sdk_btn_recharge).equals(JMSDK.getString("miki_sdk_btn_set_password")));
        account.btnChangePasswordClick(null);
        // A guest has no current password, so that field is hidden and only the new password and
        // confirmation are filled.
        assertEquals(View.GONE, account.findViewById(R.id.miki_sdk_edt_current_password).getVisibility());
        type(account, R.id.miki_sdk_edt_new_password, "mine");
        type(account, R.id.miki_sdk_edt_confirm_new_password, "mine");
        answer(account, R.id.miki_sdk_txt_question1, R.id.miki_sdk_txt_question2, R.id.miki_sdk_edt_answer);
        account.btnChangPasswordOkClick(null);
        waitForToast(JMSDK.getString("miki_sdk_toast_change_password_success"));
        // Setting a first password turns the guest into a normal account, which can then sign in
        // by name.
        assertFalse(JMSDK.currentAccount.isQuickPlayAccount());

        PlatformSDKSelmeFen.Logout("");
        login(name, "mine");
        waitForLogin();
    }

    @Test
    public void accountLanguagePopupSwitchesToEnglish() {
        initSdk();
        register("lang1", "secret");
        AccountActivity account = openAccount();
        // The popup is anchored on the flag view the screen currently shows.
        account.showLanguagePopup(account.findViewById(R.id.miki_sdk_vietnam));
        account.switchToEnglish(null);
        // Switching language restarts AccountActivity, and the new instance shows the US flag
        // instead of the Vietnamese one.
        AccountActivity english = startNext(account, AccountActivity.class);
        assertEquals(View.VISIBLE, english.findViewById(R.id.miki_sdk_us).getVisibility());
        assertEquals(View.GONE, english.findViewById(R.id.miki_sdk_vietnam).getVisibility());
    }

    @Test
    public void deviceTokenIsSentOncePerAccount() {
        initSdk();
        // register returns the account id; the "device_token_<id>" preference records that the
        // token was sent for that account.
        int first = register("token1", "secret");
        // The push token is registered once, yet the second account must still get it on sign-up.
        registerPushToken();
        waitFor(() -> JMSDK.pref.getBoolean("device_token_" + first, false));
        PlatformSDKSelmeFen.Logout("");
        int second = register("token2", "secret");
        waitFor(() -> JMSDK.pref.getBoolean("device_token_" + second, false));
        PlatformSDKSelmeFen.Logout("");
        login("token1", "secret");
        waitForLogin();
        ShadowLooper.idleMainLooper();
        // "device_token_accounts" lists ids joined by "|" in sending order; signing in as token1
        // again must not append its id a second time.
        assertEquals(first + "|" + second, JMSDK.pref.getString("device_token_accounts", null));
    }

    @Test
    public void pushMessagePostsANotification() {
        // No initSdk here: the listener builds the notification from the intent extras alone.
        Intent message = new Intent(game, GcmListener.class);
        message.putExtra("from", "100000000006");
        message.putExtra("miki_message", "Double ki this weekend");
        Robolectric.buildService(GcmListener.class, message).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The title uses the game name without Vietnamese accents.
        assertEquals("Vo Song Tay Du", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Double ki this weekend", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void accountDetailsThatCannotLoadSaySo() throws Exception {
        initSdk();
        register("offline1", "secret");
        String rest = JMSDK.MIKI_REST_URL;
        // Binding port 0 picks a free port and the try-with-resources closes it at once, so the
        // REST URL points at a port with nothing listening and every request fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            JMSDK.MIKI_REST_URL = "http://127.0.0.1:" + closed.getLocalPort() + "/command/";
        }
        try {
            openAccount();
            waitForToast(JMSDK.getString("miki_sdk_toast_load_account_error"));
            // After the failure the loading dialog must be closed, not left on screen.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // The URL is static, so it is restored even if an assertion fails.
            JMSDK.MIKI_REST_URL = rest;
        }
    }

    private AccountActivity openAccount() {
        // Clears earlier toasts, such as those from register, so the waits that follow match only
        // toasts from the account screen.
        ShadowToast.reset();
        return Robolectric.buildActivity(AccountActivity.class, new Intent(game, AccountActivity.class)).setup().get();
    }

    /**
     * The screens ask for the sum of two shown numbers as a check; this parses both labels and
     * types their sum, so "3" and "4" give "7". Non-numeric labels throw NumberFormatException.
     */
    private static void answer(AccountActivity account, int first, int second, int answer) {
        int sum = Integer.parseInt(text(account, first)) + Integer.parseInt(text(account, second));
        ((TextView) account.findViewById(answer)).setText(String.valueOf(sum));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both set to now, with meta state 0, and the event is
        // recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
