/*
 * Robolectric tests for SDK start-up and the LoginActivity flows: name-and-password login and its
 * field checks, remembered credentials, blocked accounts, registration checks, quick-play guests,
 * Facebook and Google sign-in through seeded Android accounts, password recovery, language
 * switching, and the Unity callbacks for back, exit and logout. Each test enters through
 * PlatformSDKSelmeFen or JMSDK and checks the outcome through JMSDK static state, preferences,
 * toasts and the JSON messages recorded by the UnityPlayer class (queried with sent). startLogin
 * opens the login screen the way the game does.
 */
package vn.com.jm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.common.api.SignInActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import vn.com.jm.sdk.facebook.login.LoginManager;
import vn.selmefen.jm06.PlatformSDKSelmeFen;

public class LoginTest extends SdkTestCase {
    @Test
    public void initSdkReadsConfigsAndCallsUnity() {
        initSdk();
        // initSdk must fill these static fields; the expected values are those of the test
        // configuration.
        assertEquals("jm06_test", JMSDK.referenceId);
        assertEquals("jm06-service-key", JMSDK.gameServiceKey);
        assertEquals("127.0.0.1", JMSDK.deviceIP);
        assertEquals(server.url() + "page/recovery", JMSDK.urlRecoveryPassword);
        assertEquals(3, JMSDK.cardsRefsItems.size());
        assertEquals(2, JMSDK.cardItems.size());
        assertEquals("Đăng nhập", JMSDK.getString("miki_sdk_btn_login"));
        registerPushToken();
        // The data field of the Unity callback is itself a string holding "{}", so its quotes are
        // escaped inside the message.
        assertTrue(sent("{\"callbackType\":\"InitSDK\",\"code\":\"0\",\"data\":\"{}\"}"));
    }

    @Test
    public void loginWithNameAndPasswordIsSavedAndSendsTheDeviceToken() {
        initSdk();
        registerPushToken();
        int id = register("player1", "secret");
        PlatformSDKSelmeFen.Logout("");
        assertNull(JMSDK.getCurrentAccount());
        assertTrue(sent("{\"callbackType\":\"Logout\",\"code\":\"0\",\"data\":\"{}\"}"));
        // Clears the recorded messages so that later sent checks only see what follows this point.
        com.unity3d.player.UnityPlayer.sentMessages.clear();

        // Validation runs in order: empty username, then empty password, then the server's
        // incorrect-password answer, each shown as a toast.
        LoginActivity login = login("", "secret");
        waitForToast(JMSDK.getString("miki_sdk_login_username_empty"));
        type(login, R.id.miki_sdk_login_txt_username, "player1");
        type(login, R.id.miki_sdk_login_txt_password, "");
        login.btnLoginClick(null);
        waitForToast(JMSDK.getString("miki_sdk_login_password_empty"));
        type(login, R.id.miki_sdk_login_txt_password, "wrong");
        login.btnLoginClick(null);
        waitForToast(JMSDK.getString("miki_sdk_login_incorrect"));
        type(login, R.id.miki_sdk_login_txt_password, "secret");
        login.btnLoginClick(null);
        assertEquals(id, waitForLogin());
        waitFor(() -> JMSDK.pref.getBoolean("device_token_" + id, false));

        // Running initSdk again simulates a restart; the saved account prefills the username and
        // shows the password as eight asterisks, although "secret" has six characters.
        initSdk();
        LoginActivity again = startLogin();
        assertEquals("player1", text(again, R.id.miki_sdk_login_txt_username));
        assertEquals("********", text(again, R.id.miki_sdk_login_txt_password));
        again.btnLoginClick(null);
        assertEquals(id, waitForLogin());

        com.unity3d.player.UnityPlayer.sentMessages.clear();
        // Calling Login while signed in sends the Login callback with the account at once, without
        // opening a screen.
        PlatformSDKSelmeFen.Login();
        assertTrue(sent(loginMessage(id, "player1")));
    }

    @Test
    public void blockedAccountIsRefused() {
        initSdk();
        register("player2", "secret");
        JMSDK.logout(game);
        // The account is blocked only after logout, so the refusal comes from the next login
        // request.
        server.blockAccount("player2");
        login("player2", "secret");
        waitForToast(JMSDK.getString("miki_sdk_login_account_blocked"));
        assertFalse(JMSDK.isLoggedIn());
    }

    @Test
    public void registerChecksItsFields() {
        initSdk();
        register("taken", "secret");
        JMSDK.logout(game);
        LoginActivity login = startLogin();
        login.showRegisterView(null);
        assertEquals("Đăng ký", text(login, R.id.miki_sdk_btn_accept));
        // Registration checks, in order: empty username, empty repeated password, mismatched
        // passwords, a name that already exists, then a name rejected as illegal.
        login.btnRegisterClick(null);
        waitForToast(JMSDK.getString("miki_sdk_login_username_empty"));
        type(login, R.id.miki_sdk_register_txt_username, "taken");
        type(login, R.id.miki_sdk_register_txt_password, "secret");
        login.btnRegisterClick(null);
        waitForToast(JMSDK.getString("miki_sdk_login_repassword_empty"));
        type(login, R.id.miki_sdk_register_txt_repassword, "other");
        login.btnRegisterClick(null);
        waitForToast(JMSDK.getString("miki_sdk_login_repassword_incorrect"));
        type(login, R.id.miki_sdk_register_txt_repassword, "secret");
        login.btnRegisterClick(null);
        waitForToast(JMSDK.getString("miki_sdk_register_existed"));
        type(login, R.id.miki_sdk_register_txt_username, "bad name!");
        login.btnRegisterClick(null);
        waitForToast(JMSDK.getString("miki_sdk_register_illegal"));
        assertFalse(JMSDK.isLoggedIn());
    }

    @Test
    public void quickPlayMakesAGuestThatSignsInAgain() {
        initSdk();
        startLogin().btnGetNewQuickPlayAccountClick(null);
        int guest = waitForLogin();
        assertTrue(JMSDK.getCurrentAccount().getAccountName().startsWith("guest"));

        // After a restart the guest is not signed in, but quick play must return the same guest id
        // instead of creating a new one.
        initSdk();
        assertFalse(JMSDK.isLoggedIn());
        startLogin().btnGetNewQuickPlayAccountClick(null);
        assertEquals(guest, waitForLogin());
    }

    @Test
    public void facebookCreatesTheAccountAndGoogleWithTheSameEmailSignsIn() {
        // The shadow AccountManager is seeded with a Facebook-type account carrying the user-data
        // "id" and a Google account with the same email; sign-in reads these accounts.
        AccountManager accounts = AccountManager.get(game);
        Account facebook = new Account("fan@example.com", LoginManager.ACCOUNT_TYPE);
        shadowOf(accounts).addAccount(facebook);
        accounts.setUserData(facebook, "id", "10001");
        shadowOf(accounts).addAccount(new Account("fan@example.com", "com.google"));
        initSdk();

        startLogin().btnFacebookClick(null);
        int created = waitForLogin();
        // Accounts created through Facebook get names starting with "MK".
        assertTrue(JMSDK.getCurrentAccount().getAccountName().startsWith("MK"));
        JMSDK.logout(game);

        LoginActivity login = startLogin();
        // Play services reconnects, and the tap comes while it is connecting.
        login.onConnectionSuspended(0);
        login.btnGoogleClick(null);
        // The intent is captured so the sign-in result can be fed back to this activity with
        // receiveResult below.
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        Activity screen = startNext(login, SignInActivity.class);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, null);
        // Google sign-in with the email the Facebook account used must land on that same account
        // id.
        assertEquals(created, waitForLogin());
    }

    @Test
    public void facebookWithoutAnAccountCancels() {
        initSdk();
        LoginActivity login = startLogin();
        // With no Facebook account present the sign-in is cancelled, and the login screen stays
        // open.
        login.btnFacebookClick(null);
        ShadowLooper.idleMainLooper();
        assertFalse(JMSDK.isLoggedIn());
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPasswordOpensTheRecoveryPage() {
        initSdk();
        LoginActivity login = startLogin();
        login.btnForgotPasswordClick(null);
        WebDialog page = startNext(login, WebDialog.class);
        assertEquals(server.url() + "page/recovery", shadowOf((android.webkit.WebView) page.findViewById(R.id.miki_sdk_webpage)).getLastLoadedUrl());
    }

    @Test
    public void languagePopupSwitchesToEnglishAndBack() {
        initSdk();
        LoginActivity login = startLogin();
        assertEquals("Đăng nhập", text(login, R.id.miki_sdk_btn_login));
        assertEquals(View.VISIBLE, login.findViewById(R.id.miki_sdk_vietnam).getVisibility());
        login.showLanguagePopup(login.findViewById(R.id.miki_sdk_vietnam));
        login.switchToEnglish(null);
        // Switching language finishes the current screen and starts a new LoginActivity with the
        // other strings.
        assertTrue(login.isFinishing());
        LoginActivity english = startNext(login, LoginActivity.class);
        assertEquals("Login", text(english, R.id.miki_sdk_btn_login));
        assertEquals(View.VISIBLE, english.findViewById(R.id.miki_sdk_us).getVisibility());
        english.showLanguagePopup(english.findViewById(R.id.miki_sdk_us));
        english.switchToVietnamese(null);
        assertEquals("Đăng nhập", text(startNext(english, LoginActivity.class), R.id.miki_sdk_btn_login));
    }

    @Test
    public void backExitAndSessionCallbacks() {
        initSdk();
        startLogin().onBackPressed();
        // Backing out of the login screen reports Login with code -1.
        assertTrue(sent("{\"callbackType\":\"Login\",\"code\":\"-1\",\"data\":\"{}\"}"));
        PlatformSDKSelmeFen.ExitSDK("");
        assertTrue(sent("{\"callbackType\":\"ExitSDK\",\"code\":\"0\",\"data\":\"{}\"}"));
        register("player3", "secret");
        // register saves the session under "account_info", and Logout removes it.
        assertNotEquals(null, JMSDK.pref.getString("account_info", null));
        PlatformSDKSelmeFen.Logout("");
        assertNull(JMSDK.pref.getString("account_info", null));
        assertFalse(JMSDK.isLoggedIn());
    }

    private LoginActivity startLogin() {
        PlatformSDKSelmeFen.Login();
        return startNext(game, LoginActivity.class);
    }

}
