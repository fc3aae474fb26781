// Stand-in for Google Play services' client (sign-in, not served here). connect() succeeds once
// SignInActivity has signed in a Google account of the device; until then it fails with a
// result whose resolution opens SignInActivity. Callbacks arrive on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /** The Google account that the sign-in screen accepted, or null. */
    static String signedInAccount;

    private final Context context;
    private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();
    private boolean connecting;
    private String connectedAccount;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public static class Builder {
        private final GoogleApiClient client;

        public Builder(Context context) {
            client = new GoogleApiClient(context);
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            client.callbacks.add(callback);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            client.failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addScope(Object scope) {
            return this;
        }

        public GoogleApiClient build() {
            return client;
        }
    }

    public void connect() {
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connecting = false;
                if (signedInAccount != null) {
                    connectedAccount = signedInAccount;
                    for (ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                } else {
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                            new Intent(context, SignInActivity.class));
                    for (OnConnectionFailedListener listener : failedListeners) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connectedAccount = null;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public boolean isConnected() {
        return connectedAccount != null;
    }

    /** The signed-in account's name while connected, else null. */
    public String getAccountName() {
        return connectedAccount;
    }

    /** Forgets the accepted account, so the next connect() asks again. */
    public void clearDefaultAccount() {
        signedInAccount = null;
    }
}
