/*
 * Runs the account screen of the SDK inside one activity and swaps layouts with setContentView
 * instead of starting new activities. setIcon loads the account record over REST, fills the shared
 * profile fields, and sets the verification flags on JMSDK.currentAccount. The other handlers read
 * that state to build the detail, verification and password screens. Each request runs through
 * Utils.getClient() on an OkHttp background thread, so every UI change goes through runOnUiThread
 * or showToast. Every screen that returns to the account layout must call setIcon again, because
 * the view fields point into whichever layout was inflated last.
 */
package vn.com.jm.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import vn.com.jm.sdk.util.IabHelper;

/**
 * InflateParams is suppressed because showLanguagePopup inflates the popup content with a null
 * root, since no parent exists before the PopupWindow takes the view.
 */
@SuppressLint("InflateParams")
public class AccountActivity extends Activity implements OnClickListener {
    /**
     * Holds the last date chosen in pickerListener, with a 0-based month as DatePicker gives it.
     * onCreateDialog falls back to these values when the birthday text cannot be parsed, and they
     * stay 0 until a date is picked.
     */
    private int year;
    private int month;
    private int day;
    /**
     * These two buttons and the two text views below are bound again in setIcon on each return to
     * the account layout. The network callback then writes to whichever instances are current.
     */
    private Button btnUpdateAccount;
    private Button btnChangePassword;
    private TextView txtAccount;
    private TextView txtPhone;
    /**
     * Built in setIcon and used both as ImageLoader's default options and for the logo display, so
     * the placeholder icon shows while loading, on an empty URI, and on failure.
     */
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader;

    private JMSDK.InAppItem selectedInAppItem;
    private String payload;
    private boolean continueBuying;
    /**
     * Receives results in onActivityResult and is disposed and cleared in onDestroy, each only
     * when non-null.
     */
    private IabHelper mHelper;
    private final int RC_REQUEST = 10101;
    private boolean isProcessing;

    /**
     * Created in onCreate before setIcon first shows it. Each request handler calls dismiss then
     * show, so a repeat tap never stacks a second dialog, and each network callback dismisses it
     * on both failure and response.
     */
    private ProgressDialog progressDialog;
    /**
     * Assigned only in showLanguagePopup. switchToVietnamese and switchToEnglish dereference it,
     * so they must be reached from inside that popup after it has been created.
     */
    private PopupWindow popupWindow;

    /**
     * Profile values start as empty strings so that showAccountDetails fills blank fields if it
     * runs before setIcon's request returns. The response replaces them with optString results,
     * which are also empty for keys missing from the JSON.
     */
    private String account_id = "";
    private String email = "";
    private String passport = "";
    private String fullname = "";
    private String gender = "";
    private String birthday = "";
    private String phone_no = "";
    private String address = "";

    /**
     * Keep the last "code" value from the email confirm, SMS confirm, password and profile
     * responses. In each of these flows "0" is the only value treated as success.
     */
    private String code_email = "";
    private String code_sms = "";
    private String code_password = "";
    private String code_profile = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The progress dialog has to exist before setIcon, which shows it as its first step. The
        // language is applied before the layout is set and before updateView and setIcon read
        // texts through JMSDK.getString.
        super.onCreate(savedInstanceState);
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(JMSDK.getString("miki_sdk_processing"));
        JMSDK.updateLanguage(JMSDK.getCurrentLang());
        setContentView(R.layout.miki_sdk_layout_account);
        updateView();
        setIcon();
    }

    @Override
    public void onBackPressed() {
        // Returning goes to InGameActivity with a fresh-task flag and finishes this screen.
        // super.onBackPressed then runs the default back handling on the already-finishing
        // activity.
        Intent intent = new Intent(this, InGameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) {
            // Disposed before the reference is cleared, so onActivityResult forwards nothing to a
            // disposed helper.
            mHelper.dispose();
        }
        mHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (mHelper != null) {
            // Passes every result, including RC_REQUEST, to the helper. Nothing is forwarded when
            // no helper exists.
            mHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void btnCloseClick(View v) {
        // Does the same as onBackPressed but without the default back handling afterwards.
        Intent intent = new Intent(this, InGameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void showLanguagePopup(View v) {
        // Builds a language menu as a popup sized to its own measured content and anchors it just
        // above the tapped view.
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        View contentView = inflater.inflate(R.layout.miki_sdk_layout_language_list, null); 

        // The content must be measured before the PopupWindow exists, because the popup's width
        // and height are set from the measured size rather than left to wrap.
        contentView.measure(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int contentViewWidth = contentView.getMeasuredWidth();
        int contentViewHeight = contentView.getMeasuredHeight();

        popupWindow = new PopupWindow(this);
        popupWindow.setHeight(contentViewHeight); 
        popupWindow.setWidth(contentViewWidth); 
        // Focusable and outside-touchable together let a tap outside the popup close it. The
        // bitmap background is set before the content view.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);

        Drawable background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.miki_sdk_bg_language_list));
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setContentView(contentView);

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        Rect rect = new Rect(location[0], location[1],location[0] + v.getWidth(), location[1] + v.getHeight());

        // Centers the popup horizontally on v and puts its bottom edge at v's vertical center.
        // Example: v at screen (100, 500) with size 200×80 and content 120×90 gives centerX 200
        // and x 140, centerY 540 and y 450.
        int positionX = rect.centerX() - contentViewWidth/2;
        int positionY = rect.centerY() - contentViewHeight;

        TextView langEn = (TextView)contentView.findViewById(R.id.miki_sdk_language_en);
        TextView langVi = (TextView)contentView.findViewById(R.id.miki_sdk_language_vi);
        // The labels come from JMSDK.getString, so they follow the current language rather than
        // layout text.
        langEn.setText(JMSDK.getString("miki_sdk_language_en"));
        langVi.setText(JMSDK.getString("miki_sdk_language_vi"));

        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, positionX, positionY);
    }

    public void switchToVietnamese(View v) {
        // The popup is closed before any language change, because changeLanguage finishes this
        // activity.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        // The comparison ignores case, so "VI_vn" counts as already Vietnamese and nothing is
        // restarted.
        if (!JMSDK.getCurrentLang().equalsIgnoreCase("vi_VN")) {
            changeLanguage("vi_VN");
        }
    }

    public void switchToEnglish(View v) {
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        if (!JMSDK.getCurrentLang().equalsIgnoreCase("en_US")) {
            changeLanguage("en_US");
        }
    }

    private void changeLanguage(String lang) {
        // Stores the new language, then finishes and restarts this activity with its own intent.
        // onCreate then rebuilds every text through JMSDK.getString under the new setting.
        JMSDK.updateLanguage(lang);
        finish();
        startActivity(getIntent());
    }

    private void updateView() {
        // Only an exact en_US match (ignoring case) shows the US view. Any other language,
        // including vi_VN, shows the Vietnam view.
        if (JMSDK.getCurrentLang().equalsIgnoreCase("en_US")) {
            findViewById(R.id.miki_sdk_vietnam).setVisibility(View.GONE);
            findViewById(R.id.miki_sdk_us).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.miki_sdk_vietnam).setVisibility(View.VISIBLE);
            findViewById(R.id.miki_sdk_us).setVisibility(View.GONE);
        }
        TextView txtVi = (TextView)findViewById(R.id.miki_sdk_language_vi);
        TextView txtEn = (TextView)findViewById(R.id.miki_sdk_language_en);
        txtVi.setText(JMSDK.getString("miki_sdk_language_vi"));
        txtEn.setText(JMSDK.getString("miki_sdk_language_en"));
    }

    /**
     * Does far more than set an icon. It shows progress, starts the logo load and game name,
     * rebinds the account views, and fetches the account record that fills the shared profile
     * fields and verification flags. It must run after each setContentView of the account layout.
     */
    private void setIcon() {
        if (progressDialog != null) {
            // Dismiss before show keeps a single visible dialog when setIcon is reached while
            // another request's dialog is still up.
            progressDialog.dismiss();
            progressDialog.show();
        }

        ImageView miki_sdk_account_iv_logo = (ImageView)findViewById(R.id.miki_sdk_account_iv_logo);
        mImageLoader = ImageLoader.getInstance();
        mDisplayImageOptions = new DisplayImageOptions.Builder()
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .showImageOnLoading(R.drawable.miki_sdk_ic_miki_ingame)
            .showImageForEmptyUri(R.drawable.miki_sdk_ic_miki_ingame)
            .showImageOnFail(R.drawable.miki_sdk_ic_miki_ingame)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
            .defaultDisplayImageOptions(mDisplayImageOptions).build();

        // The loader gets its configuration here, with the default options built above, before
        // displayImage is called. That call displays JMSDK.logo into the logo view.
        mImageLoader.init(config);
        mImageLoader.displayImage(JMSDK.logo, miki_sdk_account_iv_logo, mDisplayImageOptions);

        TextView miki_sdk_view_ingame_txt_game_name = (TextView)findViewById(R.id.miki_sdk_view_ingame_txt_game_name);
        miki_sdk_view_ingame_txt_game_name.setText(JMSDK.gameName);

        txtAccount = (TextView) findViewById(R.id.miki_sdk_txt_account);
        txtPhone = (TextView) findViewById(R.id.miki_sdk_txt_phone);
        btnChangePassword = (Button) findViewById(R.id.miki_sdk_btn_recharge);
        btnChangePassword.setText(JMSDK.getString("miki_sdk_btn_change_password"));
        btnUpdateAccount = (Button) findViewById(R.id.miki_sdk_btn_account);
        btnUpdateAccount.setText(JMSDK.getString("miki_sdk_btn_update_account"));

        // The request is authenticated by Utils.md5 over the account id and gameServiceKey joined
        // with +. The id is also copied into account_id for building the path.
        String sign = Utils.md5(JMSDK.currentAccount.getAccountId() + JMSDK.gameServiceKey);
        account_id = String.valueOf(JMSDK.currentAccount.getAccountId());

        // The path starts with a slash because the endpoint name has no trailing one. An id of 42
        // gives "AccountInfoDetail/42/<sign>".
        String param = "/" + account_id + "/" + sign;

        Request request = new Request.Builder()
            .url(JMSDK.MIKI_REST_URL + "AccountInfoDetail" + param)
            .get()
            .build();

        // enqueue returns at once. Both callbacks run on OkHttp's worker thread, so views are
        // touched only inside runOnUiThread and toasts only through showToast.
        Utils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure gives only an error toast. The shared fields keep the values
                // they held before.
                if (progressDialog != null)
                    progressDialog.dismiss();
                showToast("miki_sdk_toast_load_account_error");
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (progressDialog != null)
                    progressDialog.dismiss();

                // A non-2xx reply only closes the body. No toast appears and the fields are not
                // touched.
                boolean successful = response.isSuccessful();

                try {
                    if (successful) {
                        String str = response.body().string();
                        JSONObject mJSONObject = new JSONObject(str);

                        // The string fields are written on the worker thread before the UI
                        // runnable is posted, so the runnable reads the new values.
                        account_id = mJSONObject.optString("account_id");
                        email = mJSONObject.optString("email");
                        passport = mJSONObject.optString("passport");
                        fullname = mJSONObject.optString("fullname");
                        gender = mJSONObject.optString("gender");
                        birthday = mJSONObject.optString("birthday");
                        phone_no = mJSONObject.optString("phone_no");
                        address = mJSONObject.optString("address");

                        // The flag is true only when phone_verified is exactly the string "1".
                        // "0", any other text, or a missing key all give false, and the same holds
                        // for email_verified below.
                        if (mJSONObject.optString("phone_verified").equals("1"))
                            JMSDK.currentAccount.isPhoneVerified = true;
                        else
                            JMSDK.currentAccount.isPhoneVerified = false;

                        if (mJSONObject.optString("email_verified").equals("1"))
                            JMSDK.currentAccount.isEmailVerified = true;
                        else
                            JMSDK.currentAccount.isEmailVerified = false;

                        // The views are updated on the main thread. Any exception there is
                        // swallowed, so a missing view leaves the old text in place.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    txtAccount.setText(JMSDK.getString("miki_sdk_txt_account") + " " + JMSDK.currentAccount.getAccountName());

                                    // An empty phone number, whether missing from the JSON or
                                    // blank, shows the not-updated text after the label.
                                    if (phone_no.equals(""))
                                        txtPhone.setText(JMSDK.getString("miki_sdk_txt_phone") + " " + JMSDK.getString("miki_sdk_txt_not_update"));
                                    else
                                        txtPhone.setText(JMSDK.getString("miki_sdk_txt_phone") + " " + phone_no);

                                    // Quick-play accounts get the set-password label in place of
                                    // change-password. Nothing resets the label in the other case,
                                    // but setIcon rebinds it on every call.
                                    if (JMSDK.currentAccount.isQuickPlay)
                                        btnChangePassword.setText(JMSDK.getString("miki_sdk_btn_set_password"));
                                }
                                catch (Exception e) {
                                }
                            }
                        });
                    }
                    else {
                        // The unsuccessful response's body is closed so its connection is
                        // released, because nothing else reads it.
                        response.body().close();
                    }
                }
                catch (Exception e) {
                    // Covers errors from reading the body and from parsing the JSON on the success
                    // path.
                    showToast("miki_sdk_toast_load_account_error");
                }
            }
        });
    }

    /**
     * Asks the server to send a verification email, but only when the account is not yet marked
     * verified. On success it swaps to the email-code layout with a new sum question.
     */
    public void btnShowVerifyEmail(View V) {
        if (!JMSDK.currentAccount.isEmailVerified) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog.show();
            }

            String sign = Utils.md5(JMSDK.currentAccount.getAccountId() + JMSDK.gameServiceKey);
            account_id = String.valueOf(JMSDK.currentAccount.getAccountId());

            // Reads the email field of the detail layout into the shared email field. The request
            // itself carries only the account id and sign in its path.
            EditText miki_sdk_edt_email = (EditText)findViewById(R.id.miki_sdk_edt_email);
            email = miki_sdk_edt_email.getText().toString();

            String param = account_id + "/" + sign;

            // A GET with the path VerifyEmail/<id>/<sign>. Unlike AccountInfoDetail, the slash
            // comes from the endpoint literal here.
            Request request = new Request.Builder()
                .url(JMSDK.MIKI_REST_URL + "VerifyEmail/" + param)
                .get()
                .build();

            Utils.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    showToast("miki_sdk_toast_send_email_error");
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // Unlike setIcon, the HTTP status is not checked. Any body is parsed, and a
                    // body that is not JSON ends in the JSONException branch with an error toast.
                    String str = response.body().string();

                    try {
                        JSONObject mJSONObject = new JSONObject(str);
                        // "error" comes back as the JSON text of a nested object and is parsed a
                        // second time. A missing key gives an empty string, which fails to parse
                        // and leads to the error toast.
                        String error = mJSONObject.optString("error");
                        JSONObject mJSONObjectError = new JSONObject(error);

                        String code = mJSONObjectError.optString("code");
                        String message = mJSONObjectError.optString("message");

                        // Only the code string "0" counts as success. Any other code, or a missing
                        // one (empty string), shows the error toast.
                        if (code.equals("0")) {
                            showToast("miki_sdk_toast_send_email_success");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The new layout replaces the detail screen. Every view below
                                    // belongs to it, so its lookups must come after this call.
                                    setContentView(R.layout.miki_sdk_layout_verify_email);
                                    TextView miki_sdk_txt_verify_email_title = (TextView)findViewById(R.id.miki_sdk_txt_verify_email_title);
                                    TextView miki_sdk_txt_verify_email_text = (TextView)findViewById(R.id.miki_sdk_txt_verify_email_text);
                                    TextView miki_sdk_txt_question = (TextView)findViewById(R.id.miki_sdk_txt_question);
                                    EditText miki_sdk_verify_email_edt_email_code = (EditText)findViewById(R.id.miki_sdk_verify_email_edt_email_code);
                                    Button miki_sdk_txt_change_password_btn_ok = (Button)findViewById(R.id.miki_sdk_txt_change_password_btn_ok);

                                    EditText miki_sdk_verify_email_edt_answer = (EditText)findViewById(R.id.miki_sdk_verify_email_edt_answer);
                                    miki_sdk_verify_email_edt_answer.setOnKeyListener(new OnKeyListener() {
                                        @Override
                                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                            // Pressing ENTER in the answer field submits the same
                                            // way as the OK button. The key event is consumed so
                                            // no newline is added.
                                            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                                btnVerifyEmailClick(null);
                                                return true;
                                            }
                                            return false;
                                        }
                                    });

                                    miki_sdk_txt_verify_email_title.setText(JMSDK.getString("miki_sdk_txt_verify_email_title"));
                                    miki_sdk_txt_verify_email_text.setText(JMSDK.getString("miki_sdk_txt_verify_email_text"));
                                    miki_sdk_verify_email_edt_email_code.setHint(JMSDK.getString("miki_sdk_txt_verify_hint_email_code"));
                                    miki_sdk_txt_question.setText(JMSDK.getString("miki_sdk_toast_change_password_question"));
                                    miki_sdk_txt_change_password_btn_ok.setText(JMSDK.getString("miki_sdk_txt_change_password_btn_ok"));

                                    TextView miki_sdk_verify_email_txt_question1 = (TextView)findViewById(R.id.miki_sdk_verify_email_txt_question1);
                                    TextView miki_sdk_verify_email_txt_question2 = (TextView)findViewById(R.id.miki_sdk_verify_email_txt_question2);

                                    // Two digits from 0 to 9 make a sum question with answers from
                                    // 0 to 18. btnVerifyEmailClick reads them back from these text
                                    // views.
                                    Random r = new Random();
                                    int i1 = r.nextInt(10 - 0) + 0;
                                    int i2 = r.nextInt(10 - 0) + 0;

                                    miki_sdk_verify_email_txt_question1.setText(i1 + "");
                                    miki_sdk_verify_email_txt_question2.setText(i2 + "");
                                }  
                            });
                        }
                        else
                            showToast("miki_sdk_toast_send_email_error");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        showToast("miki_sdk_toast_send_email_error");
                    }
                }
            });
        }
    }

    /**
     * Checks the sum answer, then sends the typed email code to the server. On success it returns
     * to the account layout, where setIcon reloads the verification flags.
     */
    public void btnVerifyEmailClick(View V) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.show();
        }

        TextView miki_sdk_verify_email_txt_question1 = (TextView)findViewById(R.id.miki_sdk_verify_email_txt_question1);
        TextView miki_sdk_verify_email_txt_question2 = (TextView)findViewById(R.id.miki_sdk_verify_email_txt_question2);

        EditText miki_sdk_verify_email_edt_answer = (EditText)findViewById(R.id.miki_sdk_verify_email_edt_answer);

        // The defaults differ on purpose, so any parse failure leaves them unequal. Example: the
        // question shows 3 and 5 and the answer is "8", so 8 == 8 passes. An empty answer throws
        // after left_opt is set to 8, leaving right_opt at -2, which is rejected.
        int left_opt = -1, right_opt = -2;

        try {
            left_opt = Integer.parseInt(miki_sdk_verify_email_txt_question1.getText().toString()) + Integer.parseInt(miki_sdk_verify_email_txt_question2.getText().toString());
            right_opt = Integer.parseInt(miki_sdk_verify_email_edt_answer.getText().toString());
        } catch (Exception e) {
        }

        if (left_opt == right_opt) {
            EditText miki_sdk_verify_email_edt_email_code = (EditText)findViewById(R.id.miki_sdk_verify_email_edt_email_code);

            String sign = Utils.md5(JMSDK.currentAccount.getAccountId() + JMSDK.gameServiceKey);
            account_id = String.valueOf(JMSDK.currentAccount.getAccountId());

            String token = miki_sdk_verify_email_edt_email_code.getText().toString();

            // The typed code is appended to the path as is. Example: id 42 and code ABC give
            // "VerifyEmailLink/42/<sign>/ABC".
            String param = account_id + "/" + sign + "/" + token;

            Request request = new Request.Builder()
                .url(JMSDK.MIKI_REST_URL + "VerifyEmailLink/" + param)
                .get()
                .build();

            Utils.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    showToast("miki_sdk_toast_verify_email_error");
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    String str = response.body().string();

                    try {
                        JSONObject mJSONObject = new JSONObject(str);
                        String error = mJSONObject.optString("error");
                        JSONObject mJSONObjectError = new JSONObject(error);
                        // The result code is kept in code_email. Only "0" takes the success
                        // branch.
                        code_email = mJSONObjectError.optString("code");
                        String message = mJSONObjectError.optString("message");

                        if (code_email.equals("0")) {
                            showToast("miki_sdk_toast_verify_email_success");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Going back to the account layout needs setIcon so the views
                                    // are bound again and the refetch picks up the new verified
                                    // state.
                                    setContentView(R.layout.miki_sdk_layout_account);
                                    setIcon();
                                }  
                            });
                        }
                        else
                            showToast("miki_sdk_toast_verify_email_error");
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        showToast("miki_sdk_toast_verify_email_error");
                    }
                }
            });
        }
        else {
            // A wrong or unparsable answer sends no request. The progress dialog shown at the top
            // is dismissed here.
            showToast("miki_sdk_toast_change_password_answer_question");
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    /**
     * Asks the server to send an SMS code to the typed phone number, only for accounts not yet
     * phone-verified. On success it opens the SMS-code layout with a new sum question.
     */
    public void btnShowVerifySMS(View V) {
        if (!JMSDK.currentAccount.isPhoneVerified) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog.show();
            }

            account_id = String.valueOf(JMSDK.currentAccount.getAccountId());

            EditText miki_sdk_edt_phone = (EditText)findViewById(R.id.miki_sdk_edt_phone);
            // Overwrites the shared phone_no with the typed number, so showAccountDetails later
            // shows it even before any profile save.
            phone_no = miki_sdk_edt_phone.getText().toString();

            String source = "MIKI";
            // The sign covers the phone number, account id, gameServiceKey and source joined with
            // + in that order. The form sends each of these except the key.
            String sign = Utils.md5(phone_no + JMSDK.currentAccount.getAccountId() + JMSDK.gameServiceKey + source);

            FormEncodingBuilder builder = new FormEncodingBuilder();  
            builder.add("account_id", account_id);
            builder.add("sign", sign);
            builder.add("source", source);
            builder.add("phone_no", phone_no);
            RequestBody body = builder.build();

            // Sent as a form-encoded POST, unlike the GET used for email.
            Request request = new Request.Builder()
                .url(JMSDK.MIKI_REST_URL + "SendCodeSMS_V2")
                .post(body)
                .build();

            Utils.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    showToast("miki_sdk_toast_send_sms_error");
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    // The body is read without checking the status. A body that is not JSON leads
                    // to the SMS error toast through the JSONException branch.
                    String str = response.body().string();

                    try {
                        JSONObject mJSONObject = new JSONObject(str);
                        String error = mJSONObject.optString("error");
                        JSONObject mJSONObjectError = new JSONObject(error);

                        String code = mJSONObjectError.optString("code");
                        String message = mJSONObjectError.optString("message");

                        // Only code "0" switches layouts. Every other code only shows the send
                        // error.
                        if (code.equals("0")) {
                            showToast("miki_sdk_toast_send_sms_success");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The SMS layout replaces the current one, and the listener
                                    // and texts below are attached to its views.
                                    setContentView(R.layout.miki_sdk_layout_verify_sms);
                                    TextView miki_sdk_verify_sms_txt_question1 = (TextView)findViewById(R.id.miki_sdk_verify_sms_txt_question1);
                                    TextView miki_sdk_verify_sms_txt_question2 = (TextView)findViewById(R.id.miki_sdk_verify_sms_txt_question2);
                                    TextView miki_sdk_txt_verify_sms_title = (TextView)findViewById(R.id.miki_sdk_txt_verify_sms_title);
                                    TextView miki_sdk_txt_verify_sms_text = (TextView)findViewById(R.id.miki_sdk_txt_verify_sms_text);
                                    TextView miki_sdk_txt_question = (TextView)findViewById(R.id.miki_sdk_txt_question);
                                    EditText miki_sdk_verify_sms_edt_code = (EditText)findViewById(R.id.miki_sdk_verify_sms_edt_code);
                                    Button miki_sdk_btn_verify_sms_ok = (Button)findViewById(R.id.miki_sdk_btn_verify_sms_ok);
                                    EditText miki_sdk_verify_sms_edt_answer = (EditText)findViewById(R.id.miki_sdk_verify_sms_edt_answer);
                                    miki_sdk_verify_sms_edt_answer.setOnKeyListener(new OnKeyListener() {
                                        @Override
                                        public boolean onKey(View v, int keyCode, KeyEvent event) {
                                            if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                                    && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                                                // ENTER in the answer field submits through
                                                // btnVerifySMSClick with a null view, the same as
                                                // tapping OK.
                                                btnVerifySMSClick(null);
                                                return true;
                                            }
                                            return false;
                                        }
                                    });

                                    miki_sdk_txt_verify_sms_title.setText(JMSDK.getString("miki_sdk_txt_verify_sms_title"));
                                    miki_sdk_txt_verify_sms_text.setText(JMSDK.getString("miki_sdk_txt_verify_sms_text"));
                                    miki_sdk_verify_sms_edt_code.setHint(JMSDK.getString("miki_sdk_txt_verify_hint_sms_code"));
                                    miki_sdk_txt_question.setText(JMSDK.getString("miki_sdk_toast_change_password_question"));
                                    miki_sdk_btn_verify_sms_ok.setText(JMSDK.getString("miki_sdk_txt_change_password_btn_ok"));

                                    // The two digits are written into this layout's question
                                    // views, where btnVerifySMSClick reads and adds them.
                                    Random r = new Random();
                                    int i1 = r.nextInt(10 - 0) + 0;
                                    int i2 = r.nextInt(10 - 0) + 0;

                                    miki_sdk_verify_sms_txt_question1.setText(i1 + "");
                                    miki_sdk_verify_sms_txt_question2.setText(i2 + "");
                                }  
                            });
                        }
                        else
                            showToast("miki_sdk_toast_send_sms_error");
                    }
                    catch (JSONException e1) {
                        e1.printStackTrace();
                        showToast("miki_sdk_toast_send_sms_error");
                    }
                }
            });
        }
    }

    /**
     * Checks the sum answer, then posts the typed SMS code with a sign. On success it returns to
     * the account layout, where setIcon reloads the phone-verified flag.
     */
    public void btnVerifySMSClick(View V) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.show();
        }

        TextView miki_sdk_verify_sms_txt_question1 = (TextView)findViewById(R.id.miki_sdk_verify_sms_txt_question1);
        TextView miki_sdk_verify_sms_txt_question2 = (TextView)findViewById(R.id.miki_sdk_verify_sms_txt_question2);
        EditText miki_sdk_verify_sms_edt_answer = (EditText)findViewById(R.id.miki_sdk_verify_sms_edt_answer);
        // As in the email flow, -1 and -2 make any parse failure a mismatch, so a blank or
        // non-numeric answer never passes.
        int left_opt = -1, right_opt = -2;

        try {
            left_opt = Integer.parseInt(miki_sdk_verify_sms_txt_question1.getText().toString()) + Integer.parseInt(miki_sdk_verify_sms_txt_question2.getText().toString());
            right_opt = Integer.parseInt(miki_sdk_verify_sms_edt_answer.getText().toString());
        } catch (Exception e) {
        }

        if (left_opt == right_opt) {
            EditText miki_sdk_verify_sms_edt_code = (EditText)findViewById(R.id.miki_sdk_verify_sms_edt_code);
            String source = "MIKI";

            account_id = String.valueOf(JMSDK.currentAccount.getAccountId());
            String code = miki_sdk_verify_sms_edt_code.getText().toString();
            // Here the sign covers account id, gameServiceKey and the typed code, in that order.
            // The form carries the same id and code, so both sides can rebuild it.
            String sign = Utils.md5(JMSDK.currentAccount.getAccountId() + JMSDK.gameServiceKey + code);

            FormEncodingBuilder builder = new FormEncodingBuilder();  
            builder.add("account_id", String.valueOf(JMSDK.currentAccount.getAccountId()));
            builder.add("code", code);
            builder.add("source", source);
            builder.add("sign", sign);
            RequestBody body = builder.build();

            JSONObject jsparams = new JSONObject();
            try {
                jsparams.put("account_id", account_id);
                jsparams.put("sign", sign);
                jsparams.put("source", "MIKI");
                jsparams.put("code", code);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // Only the form body built above is sent, as a POST to ConfirmCodeSMS_V2.
            Request request = new Request.Builder()
                .url(JMSDK.MIKI_REST_URL + "ConfirmCodeSMS_V2")
                .post(body)
                .build();

            Utils.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Request request, IOException e) {
                    showToast("miki_sdk_toast_verify_sms_error");
                    if (progressDialog != null)
                        progressDialog.dismiss();
                }

                @Override
                public void onResponse(Response response) throws IOException {
                    if (progressDialog != null)
                        progressDialog.dismiss();

                    String str = response.body().string();

                    try {
                        JSONObject mJSONObject = new JSONObject(str);
                        String error = mJSONObject.optString("error");
                        JSONObject mJSONObjectError = new JSONObject(error);

                        // The result code is stored in code_sms. "0" returns to the account screen
                        // and anything else shows the verify error.
                        code_sms = mJSONObjectError.optString("code");
                        String message = mJSONObjectError.optString("message");

                        if (code_sms.equals("0")) {
                            showToast("miki_sdk_toast_verify_sms_success");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Re-inflating the account layout replaces the SMS screen.
                                    // setIcon must follow so the new views are bound and filled.
                                    setContentView(R.layout.miki_sdk_layout_account);
                                    setIcon();
                                }  
                            });
                        }
                        else
                            showToast("miki_sdk_toast_verify_sms_error");
                    }
                    catch (JSONException e1) {
                        e1.printStackTrace();
                        showToast("miki_sdk_toast_verify_sms_error");
                    }
                }
            });
        }
        else {
            // A failed sum check shows the shared answer-question toast and sends nothing.
            showToast("miki_sdk_toast_change_password_answer_question");
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    /**
     * Only builds the change-password form, with no network call. It sets the localized labels,
     * hides the current-password field for quick-play accounts, and writes a new sum question.
     */
    public void btnChangePasswordClick(View v) {
        setContentView(R.layout.miki_sdk_layout_change_password);

        TextView miki_sdk_txt_question1 = (TextView)findViewById(R.id.miki_sdk_txt_question1);
        TextView miki_sdk_txt_question2 = (TextView)findViewById(R.id.miki_sdk_txt_question2);
        TextView miki_sdk_txt_change_password_title = (TextView)findViewById(R.id.miki_sdk_txt_change_password_title);
        EditText miki_sdk_edt_current_password = (EditText)findViewById(R.id.miki_sdk_edt_current_password);
        EditText miki_sdk_edt_new_password = (EditText)findViewById(R.id.miki_sdk_edt_new_password);
        EditText miki_sdk_edt_confirm_new_password = (EditText)findViewById(R.id.miki_sdk_edt_confirm_new_password);
        TextView miki_sdk_txt_question = (TextView)findViewById(R.id.miki_sdk_txt_question);
        Button miki_sdk_change_password_ok = (Button)findViewById(R.id.miki_sdk_change_password_ok);

        miki_sdk_txt_change_password_title.setText(JMSDK.getString("miki_sdk_txt_change_password_title"));
        miki_sdk_edt_current_password.setHint(JMSDK.getString("miki_sdk_txt_change_password_hint_current_password"));
        miki_sdk_edt_new_password.setHint(JMSDK.getString("miki_sdk_txt_change_password_hint_password"));
        miki_sdk_edt_confirm_new_password.setHint(JMSDK.getString("miki_sdk_txt_change_password_hint_confirm_new_password"));
        miki_sdk_txt_question.setText(JMSDK.getString("miki_sdk_toast_change_password_question"));
        miki_sdk_change_password_ok.setText(JMSDK.getString("miki_sdk_txt_change_password_btn_ok"));

        // Quick-play accounts do not type their old password, because btnChangPasswordOkClick
        // sends the stored accountPassword in its place.
        if (JMSDK.currentAccount.isQuickPlay)
            miki_sdk_edt_current_password.setVisibility(View.GONE);

        Random r = new Random();
        int i1 = r.nextInt(10 - 0) + 0;
        int i2 = r.nextInt(10 - 0) + 0;

        miki_sdk_txt_question1.setText(i1 + "");
        miki_sdk_txt_question2.setText(i2 + "");

        EditText miki_sdk_edt_answer = (EditText)findViewById(R.id.miki_sdk_edt_answer);
        // ENTER in the answer field runs btnChangPasswordOkClick with a null view. That method
        // finds its views by id and does not use the view argument.
        miki_sdk_edt_answer.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    btnChangPasswordOkClick(null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Validates the form in a fixed order, then sends a PUT with the hashed old and new passwords.
     * The order is: new password empty, confirm empty, current password empty (non quick-play
     * only), hashes unequal, then the sum check. Only the first failing check shows a toast.
     */
    public void btnChangPasswordOkClick(View v) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.show();
        }

        EditText miki_sdk_edt_current_password = (EditText)findViewById(R.id.miki_sdk_edt_current_password);
        EditText miki_sdk_edt_new_password = (EditText)findViewById(R.id.miki_sdk_edt_new_password);
        EditText miki_sdk_edt_confirm_new_password = (EditText)findViewById(R.id.miki_sdk_edt_confirm_new_password);

        TextView miki_sdk_txt_question1 = (TextView)findViewById(R.id.miki_sdk_txt_question1);
        TextView miki_sdk_txt_question2 = (TextView)findViewById(R.id.miki_sdk_txt_question2);
        EditText miki_sdk_edt_answer = (EditText)findViewById(R.id.miki_sdk_edt_answer);

        int left_opt = -1, right_opt = -2;

        try {
            left_opt = Integer.parseInt(miki_sdk_txt_question1.getText().toString()) + Integer.parseInt(miki_sdk_txt_question2.getText().toString());
            right_opt = Integer.parseInt(miki_sdk_edt_answer.getText().toString());
        } catch (Exception e) {
        }

        // Quick-play sends the stored accountPassword value unchanged. Other accounts send
        // Utils.md5 of the typed current password, so both paths send the same form as what
        // btnChangPasswordOkClick stores on success.
        String old_password;
        if (JMSDK.currentAccount.isQuickPlay)
            old_password = JMSDK.currentAccount.accountPassword;
        else
            old_password = Utils.md5(miki_sdk_edt_current_password.getText().toString());

        // password is final because the callback stores it into accountPassword. Hashes are
        // compared rather than raw text, so equal inputs give equal values.
        final String password = Utils.md5(miki_sdk_edt_new_password.getText().toString());
        String confirn_password = Utils.md5(miki_sdk_edt_confirm_new_password.getText().toString());

        // The empty checks test the raw text, because the hash of an empty string is itself not
        // empty.
        if (miki_sdk_edt_new_password.getText().toString().equals("")) {
            showToast("miki_sdk_login_password_empty");
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        else if (miki_sdk_edt_confirm_new_password.getText().toString().equals("")) {
            showToast("miki_sdk_login_repassword_empty");
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        else if (!JMSDK.currentAccount.isQuickPlay && miki_sdk_edt_current_password.getText().toString().equals("")) {
            showToast("miki_sdk_login_password_empty");
            if (progressDialog != null)
                progressDialog.dismiss();
        }
        else if (password.equals(confirn_password)) {
            if (left_opt == right_opt) {
                // The sign adds the hashed new password after the account id and gameServiceKey,
                // and the form carries that same hash.
                String sign = Utils.md5(JMSDK.currentAccount.getAccountId() + JMSDK.gameServiceKey + password);

                account_id = String.valueOf(JMSDK.currentAccount.getAccountId());

                FormEncodingBuilder builder = new FormEncodingBuilder();  
                builder.add("account_id", account_id);
                builder.add("sign", sign);
                builder.add("password", password);
                builder.add("old_password", old_password);

                RequestBody body = builder.build();

                // Sent as a PUT to AccountPassword, with account_id, sign, password and
                // old_password as form fields.
                Request request = new Request.Builder()
                    .url(JMSDK.MIKI_REST_URL + "AccountPassword")
                    .put(body)
                    .build();

                Utils.getClient().newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        showToast("miki_sdk_toast_change_password_error");
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        String str = response.body().string();

                        System.out.println("str " + str);

                        try {
                            JSONObject mJSONObject = new JSONObject(str);
                            String error = mJSONObject.optString("error");
                            JSONObject mJSONObjectError = new JSONObject(error);
                            // The result code is kept in code_password. Only "0" updates the
                            // stored account.
                            code_password = mJSONObjectError.optString("code");
                            String message = mJSONObjectError.optString("message");

                            if (code_password.equals("0")) {
                                showToast("miki_sdk_toast_change_password_success");

                                // On success the new hash becomes accountPassword and quick-play
                                // is turned off before saving. The next change then asks for the
                                // current password, and setIcon keeps the change-password label.
                                JMSDK.currentAccount.accountPassword = password;
                                JMSDK.currentAccount.isQuickPlay = false;
                                JMSDK.saveAccount();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Goes back to the account layout and rebinds its views
                                        // through setIcon, which also refetches the account.
                                        setContentView(R.layout.miki_sdk_layout_account);
                                        setIcon();
                                    }  
                                });
                            }
                            else
                                showToast("miki_sdk_toast_change_password_error");
                        }
                        catch (JSONException e1) {
                            e1.printStackTrace();
                            showToast("miki_sdk_toast_change_password_error");
                        }
                    }
                });
            }
            else {
                // A correct password pair with a wrong sum answer sends nothing and only shows the
                // answer-question toast.
                showToast("miki_sdk_toast_change_password_answer_question");
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }
        else {
            // Reached when the new and confirm hashes differ, after every emptiness check has
            // passed.
            showToast("miki_sdk_toast_change_password_not_match");
            if (progressDialog != null)
                progressDialog.dismiss();
        }
    }

    /**
     * The id passed to showDialog from onClick and matched in onCreateDialog.
     */
    static final int DATE_PICKER_ID = 1111; 
    /**
     * Stores the picked date and writes it as year-month-day, turning the 0-based month into
     * 1-based, with no zero padding. Example: 2000, 0, 5 becomes "2000-1-5". onCreateDialog parses
     * the same form back.
     */
    private OnDateSetListener pickerListener = new OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int selectedYear,
                int selectedMonth, int selectedDay) {
            year  = selectedYear;
            month = selectedMonth;
            day   = selectedDay;

            // The view is looked up at pick time, so it targets the birthday field of the detail
            // layout that is showing then.
            TextView miki_sdk_edt_birthday = (TextView)findViewById(R.id.miki_sdk_edt_birthday);
            miki_sdk_edt_birthday.setText(new StringBuilder().append(year)
                    .append("-").append((month + 1)).append("-").append(day));
        }
    };

    // Method automatically gets Called when you call showDialog()  method
    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the first showDialog call for DATE_PICKER_ID reaches this method. Android keeps and
        // reuses the returned dialog, so later openings keep its state rather than re-reading the
        // text.
        Dialog dialog = null;
        switch (id) {
            case DATE_PICKER_ID:
                TextView miki_sdk_edt_birthday = (TextView)findViewById(R.id.miki_sdk_edt_birthday);
                String birthday = miki_sdk_edt_birthday.getText().toString();

                // Reads a "year-month-day" text back into picker values. Example: "1990-12-31"
                // gives 1990, 11, 31.
                if(!birthday.equals("")) {
                    try {
                        String[] birth = birthday.split("-");
                        int year    = Integer.parseInt(birth[0]);
                        // the text holds a 1-based month, the picker wants a 0-based one
                        int month   = Integer.parseInt(birth[1]) - 1;
                        int day    = Integer.parseInt(birth[2]);
                        dialog = new DatePickerDialog(this, pickerListener, year, month, day);
                    }
                    catch (Exception e) {
                        // A text without three numeric parts, such as "1990/12/31", throws and
                        // falls back to the year, month and day fields. Those stay 0 unless a date
                        // was picked earlier.
                        dialog = new DatePickerDialog(this, pickerListener, year, month, day);
                    }
                }
                else {
                    // An empty birthday opens the picker on today's date from the default
                    // Calendar.
                    final Calendar c = Calendar.getInstance();
                    int year    = c.get(Calendar.YEAR);
                    int month   = c.get(Calendar.MONTH);
                    int day     = c.get(Calendar.DAY_OF_MONTH);
                    dialog = new DatePickerDialog(this, pickerListener, year, month, day);
                }
                break;
        }
        return dialog;
    } 

    @Override
    public void onClick(View v) {
        // Only the birthday field has a case here. A tap on it opens the date dialog through
        // showDialog.
        int view_id = v.getId();
        switch (view_id) {
            case R.id.miki_sdk_edt_birthday:
                showDialog(DATE_PICKER_ID);
                break;
            default:
                break;
        }
    }

    /**
     * Swaps to the profile detail layout and fills it from the shared fields loaded by setIcon. It
     * wires the birthday field to the date picker and applies the verification and feature flags
     * from JMSDK.
     */
    public void showAccountDetails(View v) {
        setContentView(R.layout.miki_sdk_layout_account_detail);

        EditText miki_sdk_edt_name = (EditText)findViewById(R.id.miki_sdk_edt_name);
        TextView miki_sdk_edt_birthday = (TextView)findViewById(R.id.miki_sdk_edt_birthday);
        // The activity is the click listener, so onClick sees this view's id and opens the date
        // picker.
        miki_sdk_edt_birthday.setOnClickListener(AccountActivity.this);

        EditText miki_sdk_edt_email = (EditText)findViewById(R.id.miki_sdk_edt_email);
        EditText miki_sdk_edt_phone = (EditText)findViewById(R.id.miki_sdk_edt_phone);
        EditText miki_sdk_edt_passport = (EditText)findViewById(R.id.miki_sdk_edt_passport);

        RadioButton miki_sdk_rdo_male = (RadioButton)findViewById(R.id.miki_sdk_rdo_male);
        RadioButton miki_sdk_rdo_female = (RadioButton)findViewById(R.id.miki_sdk_rdo_female);

        Button miki_sdk_txt_email_verify = (Button)findViewById(R.id.miki_sdk_txt_email_verify);
        Button miki_sdk_txt_phone_verify = (Button)findViewById(R.id.miki_sdk_txt_phone_verify);

        LinearLayout miki_sdk_account_detail_ll_group_info = (LinearLayout)findViewById(R.id.miki_sdk_account_detail_ll_group_info);

        ImageView miki_sdk_account_edit_email = (ImageView)findViewById(R.id.miki_sdk_account_edit_email);
        miki_sdk_account_edit_email.setOnClickListener(AccountActivity.this);
        ImageView miki_sdk_account_edit_phone = (ImageView)findViewById(R.id.miki_sdk_account_edit_phone);
        miki_sdk_account_edit_phone.setOnClickListener(AccountActivity.this);

        TextView miki_sdk_txt_title = (TextView)findViewById(R.id.miki_sdk_txt_title);
        TextView miki_sdk_txt_name = (TextView)findViewById(R.id.miki_sdk_txt_name);
        TextView miki_sdk_txt_birthday = (TextView)findViewById(R.id.miki_sdk_txt_birthday);
        TextView miki_sdk_txt_gender = (TextView)findViewById(R.id.miki_sdk_txt_gender);
        TextView miki_sdk_txt_email = (TextView)findViewById(R.id.miki_sdk_txt_email);
        TextView miki_sdk_txt_phone = (TextView)findViewById(R.id.miki_sdk_txt_phone);
        TextView miki_sdk_txt_passport = (TextView)findViewById(R.id.miki_sdk_txt_passport);
        Button miki_sdk_txt_update = (Button)findViewById(R.id.miki_sdk_txt_update);

        miki_sdk_txt_title.setText(JMSDK.getString("miki_sdk_txt_title"));
        miki_sdk_txt_name.setText(JMSDK.getString("miki_sdk_txt_name"));
        miki_sdk_txt_birthday.setText(JMSDK.getString("miki_sdk_txt_birthday"));
        miki_sdk_txt_gender.setText(JMSDK.getString("miki_sdk_txt_gender"));
        miki_sdk_txt_email.setText(JMSDK.getString("miki_sdk_txt_email"));
        miki_sdk_txt_phone.setText(JMSDK.getString("miki_sdk_txt_phone"));
        miki_sdk_txt_passport.setText(JMSDK.getString("miki_sdk_txt_passport"));
        miki_sdk_txt_update.setText(JMSDK.getString("miki_sdk_txt_update"));
        miki_sdk_rdo_male.setText(JMSDK.getString("miki_sdk_rdo_male"));
        miki_sdk_rdo_female.setText(JMSDK.getString("miki_sdk_rdo_female"));

        // These values come from the last setIcon response, or from btnShowVerifySMS for phone_no.
        // Before any load they are empty strings.
        miki_sdk_edt_name.setText(fullname);
        miki_sdk_edt_birthday.setText(birthday);
        miki_sdk_edt_email.setText(email);
        miki_sdk_edt_phone.setText(phone_no);
        miki_sdk_edt_passport.setText(passport);
        // userInformationDetailedEnabled shows or hides the whole extra-info group. GONE frees its
        // space in the layout.
        if (JMSDK.userInformationDetailedEnabled)
            miki_sdk_account_detail_ll_group_info.setVisibility(View.VISIBLE);
        else
            miki_sdk_account_detail_ll_group_info.setVisibility(View.GONE);

        // Only "1" checks male. Any other value, including an empty gender before loading, checks
        // female.
        if (gender.equals("1")) {
            miki_sdk_rdo_male.setChecked(true);
            miki_sdk_rdo_female.setChecked(false);
        }
        else {
            miki_sdk_rdo_male.setChecked(false);
            miki_sdk_rdo_female.setChecked(true);
        }

        // A verified phone disables the phone field and shows the activated label. Otherwise the
        // field stays editable with the inactive label.
        if (JMSDK.currentAccount.isPhoneVerified) {
            miki_sdk_txt_phone_verify.setText(JMSDK.getString("miki_sdk_txt_activated"));
            miki_sdk_edt_phone.setBackgroundResource(R.drawable.miki_sdk_bg_activity);
            miki_sdk_edt_phone.setEnabled(false);
        }
        else
            miki_sdk_txt_phone_verify.setText(JMSDK.getString("miki_sdk_txt_inactive"));

        // INVISIBLE hides the verify buttons but keeps their space, so the rows keep their
        // alignment whichever flags are off.
        if (JMSDK.emailVerifyEnabled)
            miki_sdk_txt_email_verify.setVisibility(View.VISIBLE);
        else
            miki_sdk_txt_email_verify.setVisibility(View.INVISIBLE);

        if (JMSDK.phoneVerifyEnabled)
            miki_sdk_txt_phone_verify.setVisibility(View.VISIBLE);
        else
            miki_sdk_txt_phone_verify.setVisibility(View.INVISIBLE);

        // The verified state of email disables the field in the same way as the phone, using the
        // flag setIcon read from email_verified.
        if (JMSDK.currentAccount.isEmailVerified) {
            miki_sdk_txt_email_verify.setText(JMSDK.getString("miki_sdk_txt_activated"));
            miki_sdk_edt_email.setBackgroundResource(R.drawable.miki_sdk_bg_activity);
            miki_sdk_edt_email.setEnabled(false);
        }
        else
            miki_sdk_txt_email_verify.setText(JMSDK.getString("miki_sdk_txt_inactive"));
    }

    /**
     * Sends every detail field as a form-encoded PUT to AccountInfoDetail. On success it returns
     * to the account layout, and setIcon reloads the shared fields from the server.
     */
    public void btnUpdaeProfileClick(View v) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog.show();
        }

        EditText miki_sdk_edt_name = (EditText)findViewById(R.id.miki_sdk_edt_name);
        TextView miki_sdk_edt_birthday = (TextView)findViewById(R.id.miki_sdk_edt_birthday);

        EditText miki_sdk_edt_email = (EditText)findViewById(R.id.miki_sdk_edt_email);
        EditText miki_sdk_edt_phone = (EditText)findViewById(R.id.miki_sdk_edt_phone);
        EditText miki_sdk_edt_passport = (EditText)findViewById(R.id.miki_sdk_edt_passport);

        RadioButton miki_sdk_rdo_male = (RadioButton)findViewById(R.id.miki_sdk_rdo_male);
        RadioButton miki_sdk_rdo_female = (RadioButton)findViewById(R.id.miki_sdk_rdo_female);

        TextView miki_sdk_txt_email_verify = (TextView)findViewById(R.id.miki_sdk_txt_email_verify);
        TextView miki_sdk_txt_phone_verify = (TextView)findViewById(R.id.miki_sdk_txt_phone_verify);

        // The gender field is updated before the request, so it holds the new value even when the
        // save fails.
        if (miki_sdk_rdo_male.isChecked())
            gender = "1";
        else
            gender = "0";

        // The sign covers only the account id and gameServiceKey, so the profile values in the
        // form are not part of it.
        String sign = Utils.md5(JMSDK.currentAccount.getAccountId() + JMSDK.gameServiceKey);

        account_id = String.valueOf(JMSDK.currentAccount.getAccountId());

        FormEncodingBuilder builder = new FormEncodingBuilder();  
        builder.add("account_id", account_id);
        builder.add("sign", sign);
        // Values are read straight from the detail layout, so this handler must run while that
        // layout is showing. Verified, disabled fields still send their text.
        builder.add("email", miki_sdk_edt_email.getText().toString());
        builder.add("passport", miki_sdk_edt_passport.getText().toString());
        builder.add("fullname", miki_sdk_edt_name.getText().toString());
        builder.add("gender", gender);
        builder.add("birthday", miki_sdk_edt_birthday.getText().toString());
        builder.add("phone_no", miki_sdk_edt_phone.getText().toString());
        // address is always sent as an empty string. The address loaded by setIcon is not sent
        // back.
        builder.add("address", "");

        RequestBody body = builder.build();

        Request request = new Request.Builder()
            .url(JMSDK.MIKI_REST_URL + "AccountInfoDetail")
            .put(body)
            .build();

        Utils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                showToast("miki_sdk_toast_update_profile_error");
                if (progressDialog != null)
                    progressDialog.dismiss();
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (progressDialog != null)
                    progressDialog.dismiss();

                String str = response.body().string();

                try {
                    JSONObject mJSONObject = new JSONObject(str);
                    String error = mJSONObject.optString("error");
                    JSONObject mJSONObjectError = new JSONObject(error);
                    // The result code is kept in code_profile. Only "0" takes the success path.
                    code_profile = mJSONObjectError.optString("code");
                    String message = mJSONObjectError.optString("message");

                    if (code_profile.equals("0")) {
                        showToast("miki_sdk_toast_update_profile_success");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A successful save leaves the detail screen. setIcon then rebinds
                                // the account views and refetches, so the shared fields hold what
                                // the server stored.
                                setContentView(R.layout.miki_sdk_layout_account);
                                setIcon();
                            }  
                        });
                    }
                    else
                        showToast("miki_sdk_toast_update_profile_error");
                }
                catch (JSONException e1) {
                    e1.printStackTrace();
                    showToast("miki_sdk_toast_update_profile_error");
                }
            }
        });
    }

    public void showMainAccountView(View v) {
        // updateView and setIcon must follow setContentView, because both look up views in the
        // newly inflated layout.
        setContentView(R.layout.miki_sdk_layout_account);
        updateView();
        setIcon();
    }

    private void showToast(final String key) {
        // Post to the UI thread, callers may run on a network thread
        Handler handler = new Handler(Looper.getMainLooper());
        // The key is resolved through JMSDK.getString when the runnable runs on the main thread,
        // not when it is posted. The toast is centered on screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(AccountActivity.this, JMSDK.getString(key), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }
}
