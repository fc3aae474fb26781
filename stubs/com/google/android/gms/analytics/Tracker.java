// Stand-in for Google Analytics of Google Play services (not served here): logs each hit with
// the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<String, String>(hit);
        params.put("&cd", screenName);
        Log.i("Analytics", "hit " + params);
    }
}
