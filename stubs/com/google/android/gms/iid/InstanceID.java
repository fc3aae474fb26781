// Stand-in for the instance ID of Google Play services (not served here): one random token per
// sender and scope, kept in this app's preferences so that it stays the same across starts.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences pref;

    private InstanceID(Context context) {
        pref = context.getSharedPreferences("gms_instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("no sender id");
        }
        String key = authorizedEntity + "/" + scope;
        String token = pref.getString(key, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            pref.edit().putString(key, token).commit();
        }
        return token;
    }
}
