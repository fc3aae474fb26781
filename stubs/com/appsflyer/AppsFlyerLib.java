// Stand-in for the AppsFlyer attribution SDK (the served versions have another API): it keeps the
// developer key and logs each tracking call.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

public class AppsFlyerLib {
    private static String devKey;

    public static void setAppsFlyerKey(String key) {
        devKey = key;
    }

    public static void sendTracking(Context context) {
        Log.i("AppsFlyer", "sendTracking " + context.getPackageName() + " key " + devKey);
    }
}
