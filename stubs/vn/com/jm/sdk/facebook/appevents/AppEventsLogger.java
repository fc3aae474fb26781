// Stand-in for the Facebook SDK (sign-in, not served here): logs app activations.
package vn.com.jm.sdk.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        Log.i("AppEventsLogger", "activateApp " + context.getPackageName());
    }
}
