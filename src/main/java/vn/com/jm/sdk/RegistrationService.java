package vn.com.jm.sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

/**
 * Started by JMSDK.initSdk: gets this device's push token for the game's sender id, keeps it as
 * "device_token" in the SDK's preferences and sends it for the signed-in account.
 */
public class RegistrationService extends IntentService {
    static final String TOKEN_SCOPE = "GCM";

    public RegistrationService() {
        super("RegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = InstanceID.getInstance(this).getToken(JMSDK.gcProjectID, TOKEN_SCOPE);
            getSharedPreferences(JMSDK.MIKI_SDK_PREF, Context.MODE_PRIVATE).edit()
                    .putString("device_token", token).commit();
            JMSDK.saveDeviceToken();
        } catch (Exception e) {
            Utils.printStackTrace(e);
        }
    }
}
