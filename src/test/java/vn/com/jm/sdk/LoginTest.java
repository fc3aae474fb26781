package vn.com.jm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vn.selmefen.jm06.PlatformSDKSelmeFen;

public class LoginTest extends SdkTestCase {
    @Test
    public void initSdkReadsConfigsAndCallsUnity() {
        initSdk();
        assertEquals("jm06_test", JMSDK.referenceId);
        assertEquals("jm06-service-key", JMSDK.gameServiceKey);
        assertEquals("127.0.0.1", JMSDK.deviceIP);
        assertTrue(sent("{\"callbackType\":\"InitSDK\",\"code\":\"0\",\"data\":\"{}\"}"));
    }

    @Test
    public void registerThenLoginWithNameAndPassword() {
        initSdk();
        PlatformSDKSelmeFen.Login();
        LoginActivity login = startNext(game, LoginActivity.class);
        login.showRegisterView(null);
        type(login, R.id.miki_sdk_register_txt_username, "player1");
        type(login, R.id.miki_sdk_register_txt_password, "secret");
        type(login, R.id.miki_sdk_register_txt_repassword, "secret");
        login.btnRegisterClick(null);
        waitFor(() -> JMSDK.isLoggedIn());
        int id = JMSDK.getCurrentAccount().getAccountId();
        waitFor(() -> sent("{\"callbackType\":\"Login\",\"code\":\"0\",\"data\":\"{LoginUid: " + id + ", StrSessionID: player1}\"}"));
    }
}
