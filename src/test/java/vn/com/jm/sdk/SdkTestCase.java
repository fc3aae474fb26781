/*
 * Base for Robolectric tests that drive the SDK through the calls the game makes and check the
 * messages the game would receive. Before each test it makes sure the local server is running,
 * builds a fresh game activity, clears the recorded Unity messages and logs out of Facebook. After
 * each test it resets the static JMSDK fields for the in-game icon and the login callback. The
 * helpers wait by idling the main looper and polling a condition, and they move through screens by
 * taking the next started activity or service from the shadow application. A typical test calls
 * initSdk, then optionally registerPushToken, then login or register, and then waits for the
 * outcome.
 */
package vn.com.jm.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import sdkserver.SdkServer;
import vn.com.jm.sdk.facebook.login.LoginManager;
import vn.selmefen.jm06.PlatformSDKSelmeFen;

/** Starts the game's activity and the server stand-in (the port that src/test/resources/META-INF/selmefen.conf names). */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {
    /**
     * Static, so every test in the JVM shares one server bound to port 18906; binding that port a
     * second time would fail, which is why it is created only once and never stopped here.
     */
    protected static SdkServer server;
    protected Activity game;

    @Before
    public void startGame() throws Exception {
        if (server == null) {
            server = new SdkServer(18906, "jm06-service-key");
        }
        // setup() runs create, start and resume, and the activity's onCreate makes it
        // UnityPlayer.currentActivity.
        game = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        // Without this, messages left from the previous test could satisfy the sent() checks in
        // this one.
        UnityPlayer.sentMessages.clear();
        JMSDK.hasSavedAccount = false;
        LoginManager.getInstance().logOut();
    }

    @After
    public void forgetAccount() {
        // These JMSDK fields are static and outlive the test's activity, so an icon or login
        // callback from one test would otherwise reach the next.
        JMSDK.inGameIcon = null;
        JMSDK.inGameIconAdded = false;
        JMSDK.willShowInGameIcon = false;
        JMSDK.loginCallback = null;
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling runs every task posted to the main looper so far, including callbacks that
            // background work posted when it finished; the condition is checked after each pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // The short sleep gives background threads, such as HTTP calls, time to progress
                // between passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Unity's InitSDK, and then the wait for the remote config and the IP lookup. */
    protected void initSdk() {
        // Clearing gameName makes the wait below see a config loaded by this call, not one left
        // from an earlier test.
        JMSDK.gameName = null;
        UnityPlayer.sentMessages.clear();
        PlatformSDKSelmeFen.InitSDK();
        waitFor(() -> JMSDK.gameName != null && !JMSDK.deviceIP.isEmpty());
    }

    /** Runs the push registration that initSdk started, as Android would. */
    protected void registerPushToken() {
        Intent intent;
        do {
            // Started services are taken in order, and any that come before the registration
            // service are dropped.
            intent = shadowOf(game.getApplication()).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(RegistrationService.class.getName()));
        // Flags 0 and start id 1 mimic the first start the system would deliver.
        Robolectric.buildService(RegistrationService.class, intent).create().startCommand(0, 1);
        waitFor(() -> JMSDK.pref.getString("device_token", null) != null);
    }

    /** Unity's Login, then the name and password on the login screen. */
    protected LoginActivity login(String name, String password) {
        PlatformSDKSelmeFen.Login();
        LoginActivity login = startNext(game, LoginActivity.class);
        type(login, R.id.miki_sdk_login_txt_username, name);
        type(login, R.id.miki_sdk_login_txt_password, password);
        // Returns without waiting; the caller then waits with waitForLogin on success or
        // waitForToast on failure.
        login.btnLoginClick(null);
        return login;
    }

    /** A new account with this name and password, signed in through the register view. */
    protected int register(String name, String password) {
        PlatformSDKSelmeFen.Login();
        LoginActivity login = startNext(game, LoginActivity.class);
        // The register view has its own fields, so it must be shown before they are typed into.
        login.showRegisterView(null);
        type(login, R.id.miki_sdk_register_txt_username, name);
        type(login, R.id.miki_sdk_register_txt_password, password);
        type(login, R.id.miki_sdk_register_txt_repassword, password);
        login.btnRegisterClick(null);
        return waitForLogin();
    }

    /** Waits for Unity's "Login" callback with code 0; returns the account's id. */
    protected static int waitForLogin() {
        // Waits for both the logged-in state and the exact Login message built from the current
        // account's id and name, so a message for another account does not count.
        waitFor(() -> JMSDK.isLoggedIn() && sent(loginMessage(JMSDK.getCurrentAccount().getAccountId(),
                JMSDK.getCurrentAccount().getAccountName())));
        return JMSDK.getCurrentAccount().getAccountId();
    }

    /**
     * For example, id 1001 and name bob give {"callbackType":"Login","code":"0","data":"{LoginUid:
     * 1001, StrSessionID: bob}"}; data is a quoted string whose inner keys are not quoted.
     */
    protected static String loginMessage(int id, String name) {
        return "{\"callbackType\":\"Login\",\"code\":\"0\",\"data\":\"{LoginUid: " + id + ", StrSessionID: " + name + "}\"}";
    }

    protected static void waitForToast(String text) {
        // Only the latest toast counts; with no toast the text is null, the comparison is false,
        // and the wait goes on.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static boolean sent(String message) {
        // UnitySendMessage adds to this list under the same lock from any thread, so holding it
        // keeps contains() from racing an add; the prefix matches its "object.method(message)"
        // form.
        synchronized (UnityPlayer.sentMessages) {
            return UnityPlayer.sentMessages.contains("MainUpdate.OnPlatformSDKCallback(" + message + ")");
        }
    }

    protected static String text(Activity activity, int id) {
        // The cast also works for EditText and Button views, because both extend TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @SuppressWarnings("unchecked")
    protected <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Each call consumes one started activity, so calls must follow the order in which the
        // activities were started.
        Intent intent = shadowOf(from.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getName() + " but got " + intent);
        }
        // The activity is built from the same intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
