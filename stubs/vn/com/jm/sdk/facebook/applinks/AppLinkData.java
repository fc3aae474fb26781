// Stand-in for the Facebook SDK (sign-in, not served here): no app was installed through a deferred link here, so the fetch answers null on the main thread.
package vn.com.jm.sdk.facebook.applinks;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Bundle argumentBundle = new Bundle();

    public static void fetchDeferredAppLinkData(Context context, final CompletionHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onDeferredAppLinkDataFetched(null);
            }
        });
    }

    public Bundle getArgumentBundle() {
        return argumentBundle;
    }
}
