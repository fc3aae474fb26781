/*
 * Shows one of two screens, chosen by the "show_get_activation_code" extra: a menu with account,
 * recharge, home and support buttons, or a two-step SMS check of the signed-in account's phone. In
 * the check, a phone number is posted to SendCodeSMS_V2; on success the same activity swaps to the
 * code screen, which posts the code to ConfirmCodeSMS_V2. A confirmed code marks
 * JMSDK.currentAccount as verified, closes the activity and, if continueBuying is set, calls
 * JMSDK.buyItem. Both requests go through send, which shares one progress dialog with showToast.
 */
package vn.com.jm.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The in-game menu: account, recharge, home and support pages. With "show_get_activation_code"
 * it first verifies the account's phone by SMS and, with "continue_buying", then goes on with
 * the purchase.
 */
public class InGameActivity extends Activity {
    /**
     * Sent as the "source" field of both requests. Only the get-code signature includes it; the
     * confirm signature does not.
     */
    private static final String SOURCE = "MIKI";
    /**
     * Created once in onCreate and shared by both requests. send shows it; it is dismissed on
     * success, by showToast on every error path, and in onDestroy.
     */
    private ProgressDialog progressDialog;
    /**
     * Read once from the intent. It is consulted only after a code has been confirmed.
     */
    private boolean continueBuying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the extra is absent.
        continueBuying = getIntent().getBooleanExtra("continue_buying", false);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(JMSDK.getString("miki_sdk_processing"));
        // Exactly one layout is set per creation, and the other screen's views do not exist until
        // their layout is set.
        if (getIntent().getBooleanExtra("show_get_activation_code", false)) {
            showGetCodeView();
        } else {
            showMenuView();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog's window from leaking if the activity goes away while a
        // request is still running.
        progressDialog.dismiss();
    }

    private void showMenuView() {
        setContentView(R.layout.miki_sdk_layout_ingame);
        ImageLoader imageLoader = ImageLoader.getInstance();
        // The image loader is a shared singleton and must be initialised before displayImage is
        // called.
        imageLoader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        // An empty logo URI and a failed load both fall back to the same bundled drawable.
        imageLoader.displayImage(JMSDK.logo, (ImageView) findViewById(R.id.miki_sdk_ingame_iv_logo),
                new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.miki_sdk_ic_miki_ingame)
                        .showImageOnFail(R.drawable.miki_sdk_ic_miki_ingame).build());
        ((TextView) findViewById(R.id.miki_sdk_view_ingame_txt_game_name)).setText(JMSDK.gameName);
        ((Button) findViewById(R.id.miki_sdk_btn_account)).setText(JMSDK.getString("miki_sdk_btn_account"));
        ((Button) findViewById(R.id.miki_sdk_btn_recharge)).setText(JMSDK.getString("miki_sdk_btn_recharge"));
        Button btnHome = (Button) findViewById(R.id.miki_sdk_btn_home);
        btnHome.setText(JMSDK.getString("miki_sdk_btn_home"));
        // GONE also removes the button's space from the layout, which INVISIBLE would keep.
        btnHome.setVisibility(JMSDK.homeButtonEnabled ? View.VISIBLE : View.GONE);
        Button btnSupport = (Button) findViewById(R.id.miki_sdk_btn_suport);
        btnSupport.setText(JMSDK.getString("miki_sdk_btn_support"));
        btnSupport.setVisibility(JMSDK.supportButtonEnabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Public with a single View parameter, the signature an android:onClick layout attribute
     * needs, so renaming it or changing its parameters would break such a binding. This handler
     * and btnRechargeClick finish the menu, so Back does not return to it; the home and support
     * handlers leave it open beneath the web page.
     */
    public void btnAccountClick(View v) {
        startActivity(new Intent(this, AccountActivity.class));
        finish();
    }

    public void btnRechargeClick(View v) {
        startActivity(new Intent(this, PaymentActivity.class));
        finish();
    }

    public void btnHomeClick(View v) {
        openPage(JMSDK.urlHomepage);
    }

    public void btnSupportClick(View v) {
        openPage(JMSDK.urlSupportpage);
    }

    /**
     * WebDialog reads the address back from the "page_url" extra, so both sides must use the same
     * key.
     */
    private void openPage(String url) {
        Intent intent = new Intent(this, WebDialog.class);
        intent.putExtra("page_url", url);
        startActivity(intent);
    }

    private void showGetCodeView() {
        setContentView(R.layout.miki_sdk_layout_get_code);
        ((TextView) findViewById(R.id.miki_sdk_getcode_message)).setText(JMSDK.getString("miki_sdk_getcode_message"));
        ((EditText) findViewById(R.id.miki_sdk_txt_phone_number)).setHint(JMSDK.getString("miki_sdk_hint_txt_phone_number"));
        ((Button) findViewById(R.id.miki_sdk_btn_getcode)).setText(JMSDK.getString("miki_sdk_btn_getcode"));
    }

    private void showActivePhoneView() {
        setContentView(R.layout.miki_sdk_layout_active_phone);
        ((TextView) findViewById(R.id.miki_sdk_active_message)).setText(JMSDK.getString("miki_sdk_active_message"));
        ((EditText) findViewById(R.id.miki_sdk_txt_activation_code)).setHint(JMSDK.getString("miki_sdk_hint_txt_activation_code"));
        ((Button) findViewById(R.id.miki_sdk_btn_active)).setText(JMSDK.getString("miki_sdk_btn_active"));
    }

    public void btnGetCodeClick(View v) {
        // The number is trimmed first, so a field holding only spaces counts as empty and sends
        // nothing.
        String phone = ((EditText) findViewById(R.id.miki_sdk_txt_phone_number)).getText().toString().trim();
        if (phone.length() < 1) {
            showToast("miki_sdk_phone_empty");
            return;
        }
        // Requires a signed-in account in JMSDK.currentAccount, because it is dereferenced without
        // a check.
        String accountId = String.valueOf(JMSDK.currentAccount.getAccountId());
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("account_id", accountId);
        // Signs the concatenation phone + accountId + service key + SOURCE with no separators, as
        // lowercase hex from Utils.md5. For phone "0912" and account 7, the hashed text starts
        // with "09127". The order must match what the server expects.
        builder.add("sign", Utils.md5(phone + accountId + JMSDK.gameServiceKey + SOURCE));
        builder.add("source", SOURCE);
        builder.add("phone_no", phone);
        // On success, the phone screen is replaced by the code screen inside this same activity.
        send("SendCodeSMS_V2", builder, "miki_sdk_getcode_error", new Runnable() {
            @Override
            public void run() {
                showActivePhoneView();
            }
        });
    }

    public void btnActiveClick(View v) {
        String code = ((EditText) findViewById(R.id.miki_sdk_txt_activation_code)).getText().toString().trim();
        if (code.length() < 1) {
            showToast("miki_sdk_activation_code_empty");
            return;
        }
        String accountId = String.valueOf(JMSDK.currentAccount.getAccountId());
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("account_id", accountId);
        builder.add("code", code);
        builder.add("source", SOURCE);
        // The order here is accountId + key + code, unlike the get-code signature.
        builder.add("sign", Utils.md5(accountId + JMSDK.gameServiceKey + code));
        send("ConfirmCodeSMS_V2", builder, "miki_sdk_activation_error", new Runnable() {
            @Override
            public void run() {
                // Setting the flag locally lets later checks see the phone as verified without
                // another AccountInfoDetail call. The screen finishes first, and the purchase
                // resumes only if the activity was started with continue_buying.
                JMSDK.currentAccount.isPhoneVerified = true;
                finish();
                if (continueBuying) {
                    JMSDK.buyItem();
                }
            }
        });
    }

    /**
     * Posts the command; on the answer's error code "0" runs onSuccess on the UI thread, else
     * shows errorKey + "_" + code, or errorKey when there is no text for that code.
     */
    private void send(String command, FormEncodingBuilder form, final String errorKey, final Runnable onSuccess) {
        progressDialog.show();
        // The command name is appended directly to JMSDK.MIKI_REST_URL, so that URL must end where
        // a command can follow.
        Request request = new Request.Builder().url(JMSDK.MIKI_REST_URL + command).post(form.build()).build();
        // Callbacks from enqueue run on an OkHttp background thread. That is why success goes
        // through runOnUiThread and errors go through showToast's main-looper Handler.
        Utils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure always shows the generic text for errorKey.
                showToast(errorKey);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // Starts as "", so a body that is not JSON, lacks the "error" object or lacks
                // "code" all end as an error. optString also turns a numeric 0 into "0", so
                // {"error":{"code":0}} counts as success.
                String code = "";
                try {
                    code = new JSONObject(response.body().string()).getJSONObject("error").optString("code");
                } catch (Exception e) {
                    Utils.printStackTrace(e);
                }
                if (code.equals("0")) {
                    progressDialog.dismiss();
                    runOnUiThread(onSuccess);
                } else if (Utils.getResId(getApplicationContext(), errorKey + "_" + code, "string") != 0) {
                    showToast(errorKey + "_" + code);
                } else {
                    showToast(errorKey);
                }
            }
        });
    }

    /**
     * The key is a resource name resolved by JMSDK.getString. Posting to the main looper lets this
     * be called from OkHttp's thread.
     */
    private void showToast(final String key) {
        progressDialog.dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(InGameActivity.this, JMSDK.getString(key), Toast.LENGTH_SHORT);
                // Bottom gravity with zero offsets places the toast at the bottom edge.
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        });
    }
}
