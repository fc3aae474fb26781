// Stand-in for the Facebook SDK (sign-in, not served here): signs in the device's Facebook account (AccountManager, type com.facebook.auth.login;
// its user data "id" is the user id) with the permissions asked for, and cancels when there is none.
// The outcome arrives on the main thread.
package vn.com.jm.sdk.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.HashSet;

import vn.com.jm.sdk.facebook.AccessToken;
import vn.com.jm.sdk.facebook.CallbackManager;
import vn.com.jm.sdk.facebook.FacebookCallback;

public class LoginManager {
    public static final String ACCOUNT_TYPE = "com.facebook.auth.login";
    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        AccountManager accountManager = AccountManager.get(activity);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        final AccessToken token;
        if (accounts.length == 0) {
            token = null;
        } else {
            String id = accountManager.getUserData(accounts[0], "id");
            token = new AccessToken(id != null ? id : accounts[0].name, accounts[0].name,
                    new HashSet<String>(permissions));
            AccessToken.setCurrentAccessToken(token);
        }
        final FacebookCallback<LoginResult> target = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target == null) {
                    return;
                }
                if (token == null) {
                    target.onCancel();
                } else {
                    target.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
