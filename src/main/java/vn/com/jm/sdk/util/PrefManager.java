package vn.com.jm.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes strings in the SDK's preferences (the file JMSDK.MIKI_SDK_PREF names).
 */
public class PrefManager {
    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences("miki_sdk", Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return pref.getString(key, defaultValue);
    }

    public void putString(String key, String value) {
        pref.edit().putString(key, value).commit();
    }
}
