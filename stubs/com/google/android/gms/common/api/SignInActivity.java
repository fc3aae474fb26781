// Stand-in for Google Play services' sign-in screen (not served here): it accepts the first
// Google account of the device (AccountManager, type com.google) and answers RESULT_OK, or
// RESULT_CANCELED when the device has none.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

public class SignInActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        if (accounts.length > 0) {
            GoogleApiClient.signedInAccount = accounts[0].name;
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
