/*
 * Runs the SDK's payment screen, and one activity switches between several layouts: a main view
 * with account details and the enabled payment buttons, a prepaid-card form, an exchange-rate
 * table and an in-app item list. On creation it starts IabHelper, builds skuList from
 * JMSDK.inAppItems and queries inventory so that any owned item from that list is consumed. Card
 * and in-app payments post signed form requests through Utils.getClient(), whose callbacks run on
 * OkHttp worker threads, so they report through showToast. Account, keys, item lists and language
 * come from JMSDK statics. When a top-up succeeds and continue_buying is set, the screen finishes
 * and calls JMSDK.buyItem().
 */
package vn.com.jm.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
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
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

import vn.com.jm.sdk.util.IabHelper;
import vn.com.jm.sdk.util.IabResult;
import vn.com.jm.sdk.util.Inventory;
import vn.com.jm.sdk.util.Purchase;

/**
 * Lint's InflateParams warning is suppressed because the adapters and the language popup inflate
 * layouts with a null parent.
 */
@SuppressLint("InflateParams")
public class PaymentActivity extends Activity {

    /**
     * Shared spinner for card and in-app deposits; it is created at the end of onCreate, so
     * handlers that use it depend on onCreate having finished.
     */
    private ProgressDialog progressDialog;

    /**
     * Assigned only in showLanguagePopup; switchToVietnamese and switchToEnglish read it, so they
     * depend on the popup having been opened first.
     */
    private PopupWindow popupWindow;
    /**
     * Null until a card type is picked in showCardList; btnCardPaymentClick will not submit while
     * it is null, and switching layouts does not reset it.
     */
    private JMSDK.CardItem selectedCardItem;
    /**
     * Bound in showCardPaymentView; showCardList writes the picked card name into it.
     */
    private TextView txtCardSelected;
    private DisplayImageOptions mDisplayImageOptions;
    private ImageLoader mImageLoader;
    /**
     * Created in onCreate and set to null in onDestroy; the setup callback and the inventory
     * listener test it for null before using it.
     */
    private IabHelper mHelper;


    /**
     * Item for the purchase in progress; the purchase listener reads its pay value when it builds
     * the deposit request.
     */
    private JMSDK.InAppItem selectedInAppItem;
    /**
     * Random payload for the current purchase; a result is accepted only when the returned
     * developer payload equals it.
     */
    private String payload;

    /**
     * Request code passed to launchPurchaseFlow; onActivityResult hands every result on to
     * mHelper.handleActivityResult.
     */
    private final int RC_REQUEST = 10101;
    /**
     * Static list, rebuilt after each billing setup from the JMSDK.inAppItems product ids, in list
     * order.
     */
    public static List<String> skuList;
    private ImageView imgGameIcon;
    private TextView txtGameName;
    private TextView txtAccount;
    private TextView txtBalance;
    /**
     * Blocks a second tap on the in-app list while a purchase flow is open; only a failed result
     * or a payload mismatch sets it back to false.
     */
    private boolean isProcessing;
    /**
     * Read from the continue_buying extra; after a successful deposit it decides whether to finish
     * and call JMSDK.buyItem.
     */
    private boolean continueBuying;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra defaults to false, so a plain launch never continues into JMSDK.buyItem.
        continueBuying = getIntent().getBooleanExtra("continue_buying", false);
        JMSDK.updateLanguage(JMSDK.getCurrentLang());
        setContentView(R.layout.miki_sdk_layout_payment);
        // updateView and setIcon look up views in this layout, so they must run after
        // setContentView.
        updateView();
        setIcon();
        mHelper = new IabHelper(this, JMSDK.base64PublicKey);
        mHelper.enableDebugLogging(false);
        // Setup runs asynchronously. The listener ignores result and always rebuilds skuList, then
        // queries inventory if mHelper still exists.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                skuList = new ArrayList<String>();
                for (int i = 0; i < JMSDK.inAppItems.size(); i++) {
                    skuList.add(JMSDK.inAppItems.get(i).productId);
                }
                System.out.println("skuList " + skuList);
                if (mHelper != null) {
                    mHelper.queryInventoryAsync(true, skuList,
                            mGotInventoryListener);
                }
            }
        });
        // The title is left blank, so the dialog shows only the localized processing message.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("");
        progressDialog.setMessage(JMSDK.getString("miki_sdk_processing"));

    }

    public void onDestroy() {
        super.onDestroy();
        // mHelper is nulled after dispose so that callbacks which test it for null skip their
        // work.
        if (mHelper != null)
            mHelper.dispose();
        mHelper = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result on lets IabHelper complete the flow started in showInAppPaymentView
        // and call its purchase listener.
        if (mHelper != null)
            mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks card type, then code, then serial, and shows a toast for the first one missing before
     * posting a signed Deposit request; the serial field's Enter key also calls it, with null.
     */
    public void btnCardPaymentClick(View v) {
        if (selectedCardItem == null) {
            showToast("miki_sdk_payment_card_type_empty");
        }
        else {
            EditText txtCardCode = (EditText) findViewById(R.id.miki_sdk_txt_card_code);
            String cardCode = txtCardCode.getText().toString();
            if (cardCode.length() < 1)
                showToast("miki_sdk_payment_card_code_empty");
            else {
                EditText txtCardSerial = (EditText) findViewById(R.id.miki_sdk_txt_card_serial);
                String cardSerial = txtCardSerial.getText().toString();
                if (cardSerial.length() < 1)
                    showToast("miki_sdk_payment_card_serial_empty");
                else {
                    // Dismissing before showing restarts the spinner even if an earlier request
                    // left it visible.
                    progressDialog.dismiss();
                    progressDialog.show();
                    // The signature input joins account id, card type id, game service key, code
                    // and serial with no separators, in this order; changing the order or the
                    // fields changes the digest.
                    String sign = Utils.md5(String.valueOf(JMSDK.currentAccount.getAccountId()) + selectedCardItem.cardId + JMSDK.gameServiceKey + cardCode + cardSerial);
                    FormEncodingBuilder builder = new FormEncodingBuilder();
                    builder.add("account_id", String.valueOf(JMSDK.currentAccount.getAccountId()));
                    builder.add("game_id", JMSDK.gameId);
                    builder.add("server_id", JMSDK.serverId);
                    builder.add("card_type", selectedCardItem.cardId);
                    builder.add("card_code", cardCode);
                    builder.add("card_serie", cardSerial);
                    builder.add("ip", JMSDK.deviceIP);
                    builder.add("client_id", JMSDK.referenceId);
                    builder.add("comment", "");
                    builder.add("sign", sign);
                    RequestBody body = builder.build();
                    Request request = new Request.Builder().url(JMSDK.MIKI_REST_URL + "Deposit").post(body).build();
                    // enqueue returns at once; both callbacks run on a worker thread, which is why
                    // they report only through showToast.
                    Utils.getClient().newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Request request, IOException e) {
                            showToast("miki_sdk_payment_card_error");
                        }

                        @Override
                        public void onResponse(Response response) throws IOException {
                            if (response.isSuccessful()) {
                                try {
                                    // The body is read as amount|balance after any quotes are
                                    // stripped, e.g. "50000|120000" gives amount 50000 and balance
                                    // 120000.
                                    String str = response.body().string().replace("\"", "");
                                    StringTokenizer token = new StringTokenizer(str, "|");
                                    int amount = Integer.parseInt(token.nextToken());
                                    int balance = Integer.parseInt(token.nextToken());
                                    // A negative amount is an error code. For example, -4005
                                    // becomes 4005, which lies in 4000..4100, so the toast key is
                                    // miki_sdk_payment_card_error_4005; -12 becomes 12 and gets
                                    // the generic error key.
                                    if (amount < 0) {
                                        amount *= -1;
                                        if (amount >= 4000 && amount <= 4100)
                                            showToast("miki_sdk_payment_card_error_" + amount);
                                        else
                                            showToast("miki_sdk_payment_card_error");
                                    }
                                    else {
                                        // The balance is taken from the server reply, not computed
                                        // locally.
                                        JMSDK.currentAccount.accountBalance = balance;
                                        showToast("miki_sdk_payment_card_success");
                                        if (continueBuying) {
                                            // finish runs before JMSDK.buyItem, and both run on
                                            // the network callback thread.
                                            finish();
                                            JMSDK.buyItem();
                                        }
                                    }
                                    // Returning skips the generic error toast below. A missing
                                    // token or a non-numeric field throws and falls through to it,
                                    // and so does an unsuccessful response.
                                    return;
                                } catch (Exception e) {
                                }
                            }
                            showToast("miki_sdk_payment_card_error");
                        }
                    });
                }
            }
        }
    }

    /**
     * Reinflates the main layout, so views fetched earlier, such as txtCardSelected, no longer
     * belong to the screen; setIcon also posts AccountInfo again and reinitializes the image
     * loader.
     */
    public void showMainPaymentView(View v) {
        setContentView(R.layout.miki_sdk_layout_payment);
        updateView();
        setIcon();
    }

    public void showCardPaymentView(View v) {
        // Replaces the whole content view; the label goes back to the hint while selectedCardItem
        // keeps any earlier pick.
        setContentView(R.layout.miki_sdk_layout_payment_card);
        txtCardSelected = (TextView) findViewById(R.id.miki_sdk_card_selected);
        txtCardSelected.setText(JMSDK.getString("miki_sdk_hint_txt_card_list"));
        TextView header = (TextView) findViewById(R.id.miki_sdk_payment_card);
        EditText txtCardCode = (EditText) findViewById(R.id.miki_sdk_txt_card_code);
        EditText txtCardSerial = (EditText) findViewById(R.id.miki_sdk_txt_card_serial);
        Button btnPayment = (Button) findViewById(R.id.miki_sdk_btn_payment);
        Button miki_sdk_btn_payment_exchange_rate = (Button) findViewById(R.id.miki_sdk_btn_payment_exchange_rate);
        header.setText(JMSDK.getString("miki_sdk_payment_card"));
        txtCardCode.setHint(JMSDK.getString("miki_sdk_hint_txt_card_code"));
        btnPayment.setText(JMSDK.getString("miki_sdk_btn_payment"));
        miki_sdk_btn_payment_exchange_rate.setText(JMSDK.getString("miki_sdk_btn_payment_exchange_rate"));
        txtCardSerial.setHint(JMSDK.getString("miki_sdk_hint_txt_card_serial"));
        // Only the key-down of Enter submits, so one press sends one request; every other key
        // returns false and reaches the field as normal.
        txtCardSerial.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    btnCardPaymentClick(null);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Builds a signed banking page URL and opens it in WebDialog; this method sends no request
     * itself.
     */
    public void showBankingPaymentView(View v) {
        // Time in seconds, used both as the dt parameter and inside the signature, so the two
        // values always match.
        long currentTime = System.currentTimeMillis() / 1000;
        // The digest input is account id, payment key and the same seconds value joined together;
        // for example, id 42 at time 123456 gives 42, then paymentKey, then 123456.
        String sign = Utils.md5(String.valueOf(JMSDK.currentAccount.getAccountId()) + JMSDK.paymentKey + currentTime);
        // Only referenceId and deviceIP go through Utils.urlEncode. The account, game and service
        // ids are inserted as they are, and co is sent empty.
        String url = String.format(JMSDK.urlBanking + "?ai=%s&gi=%s&si=%s&ci=%s&ip=%s&co=&dt=%s&sn=%s",
                JMSDK.currentAccount.getAccountId(),
                JMSDK.gameId,
                JMSDK.paymentServiceId,
                Utils.urlEncode(JMSDK.referenceId),
                Utils.urlEncode(JMSDK.deviceIP),
                currentTime,
                sign);
        Intent intent = new Intent(this, WebDialog.class);
        // WebDialog is started with FLAG_ACTIVITY_NEW_TASK, and this activity stays open behind
        // it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page_url", url);
        startActivity(intent);
    }

    /**
     * Replaces the layout with the card rate table, whose rows CardRefsAdapter draws from
     * JMSDK.cardsRefsItems.
     */
    public void btnShowExchangeRateClick(View v) {
        setContentView(R.layout.miki_sdk_layout_payment_exchange_rate);
        TextView header = (TextView) findViewById(R.id.miki_sdk_payment_exchange_rate);
        header.setText(JMSDK.getString("miki_sdk_payment_exchange_rate_table"));
        ListView itemList = (ListView) findViewById(R.id.miki_sdk_list_exchange_rate_item);
        itemList.setAdapter(new CardRefsAdapter());
    }


    /**
     * Lists JMSDK.inAppItems; tapping a row starts the billing purchase flow for that row's
     * product id with a fresh random payload.
     */
    public void showInAppPaymentView(final View v) {
        setContentView(R.layout.miki_sdk_layout_payment_google);
        TextView header = (TextView) findViewById(R.id.miki_sdk_payment_google_play);
        header.setText(JMSDK.getString("miki_sdk_payment_google_play"));
        ListView itemList = (ListView) findViewById(R.id.miki_sdk_list_inapp_item);
        itemList.setAdapter(new InAppAdapter());
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The flag is set before the flow starts, so taps made while it is open are
                // ignored.
                if (!isProcessing) {
                    isProcessing = true;
                    // The row position indexes JMSDK.inAppItems directly, which matches the order
                    // InAppAdapter shows.
                    selectedInAppItem = JMSDK.inAppItems.get(position);
                    System.out.println("productId " + selectedInAppItem.productId);
                    // A new 50-character payload for each attempt ties the returned purchase to
                    // this tap.
                    payload = Utils.getRandomString(50);
                    IabHelper.OnIabPurchaseFinishedListener listener = new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, final Purchase info) {
                            System.out.println("OnIabPurchaseFinishedListener: " + result + ", purchase: " + info);
                            // result.isFailure() is tested first, so info is read only after a
                            // non-failure result; a failure or a payload mismatch just clears
                            // isProcessing.
                            if (!result.isFailure() && payload.equals(info.getDeveloperPayload())) {
                                progressDialog.dismiss();
                                progressDialog.show();
                                // Consumption starts with an empty listener and is not waited for;
                                // the receipt is sent to the server at the same time.
                                mHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {

                                    }
                                });
                                try {
                                    // The Purchase fields are copied into one JSON object, which
                                    // is sent as the single receipt form field.
                                    JSONObject receipt = new JSONObject();
                                    receipt.put("package_name", info.getPackageName());
                                    receipt.put("orderId", info.getOrderId());
                                    receipt.put("product_id", info.getSku());
                                    receipt.put("purchaseTime", info.getPurchaseTime());
                                    receipt.put("purchaseState", info.getPurchaseState());
                                    receipt.put("purchase_token", info.getToken());
                                    receipt.put("developer_payload", info.getDeveloperPayload());
                                    // This signature covers account id, game service key and the
                                    // item's pay value; the receipt is not part of it.
                                    String sign = Utils.md5(String.valueOf(JMSDK.currentAccount.getAccountId()) + JMSDK.gameServiceKey + selectedInAppItem.pay);
                                    FormEncodingBuilder builder = new FormEncodingBuilder();
                                    builder.add("receipt", receipt.toString());
                                    builder.add("account_id", String.valueOf(JMSDK.currentAccount.getAccountId()));
                                    builder.add("game_id", JMSDK.gameId);
                                    builder.add("server_id", JMSDK.serverId);
                                    builder.add("pay", selectedInAppItem.pay);
                                    builder.add("ip", JMSDK.deviceIP);
                                    builder.add("client_id", JMSDK.referenceId);
                                    builder.add("comment", "");
                                    builder.add("sign", sign);
                                    RequestBody body = builder.build();
                                    JSONObject jsparams = new JSONObject();
                                    try {
                                        jsparams.put("receipt", receipt.toString());
                                        jsparams.put("account_id", String.valueOf(JMSDK.currentAccount.getAccountId()));
                                        jsparams.put("game_id", JMSDK.gameId);
                                        jsparams.put("server_id", JMSDK.serverId);
                                        jsparams.put("pay", selectedInAppItem.pay);
                                        jsparams.put("ip", JMSDK.deviceIP);
                                        jsparams.put("client_id", JMSDK.referenceId);
                                        jsparams.put("comment", "");
                                        jsparams.put("sign", sign);
                                        System.out.println("jsparams " + jsparams.toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Posted to DepositGoogle. The response body is read and
                                    // logged, not parsed, and the spinner is dismissed on both
                                    // callbacks.
                                    Request request = new Request.Builder().url(JMSDK.MIKI_REST_URL + "DepositGoogle").post(body).build();
                                    Utils.getClient().newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Request request, IOException e) {
                                            progressDialog.dismiss();
                                        }

                                        @Override
                                        public void onResponse(Response response) throws IOException {
                                            String str = response.body().string();
                                            System.out.println("str DepositGoogle " + str);
                                            progressDialog.dismiss();
                                            // With continueBuying set, the screen finishes and
                                            // JMSDK.buyItem is called from the network thread.
                                            if (continueBuying) {
                                                finish();
                                                JMSDK.buyItem();
                                            }
                                        }
                                    });

                                } catch (Exception e) {
                                    // Any exception while building the receipt or the request only
                                    // dismisses the spinner, and isProcessing stays true.
                                    progressDialog.dismiss();
                                }
                            }
                            else
                                isProcessing = false;
                        }
                    };
                    // Hands off to the billing UI; the listener above runs once onActivityResult
                    // passes the result to mHelper.
                    mHelper.launchPurchaseFlow(PaymentActivity.this, selectedInAppItem.productId, RC_REQUEST, listener, payload);
                }
            }
        });
    }

    /**
     * Opens InGameActivity in a new task and closes this screen.
     */
    public void btnBackClick(View v) {
        Intent intent = new Intent(this, InGameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    public void showCardList(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(JMSDK.getString("miki_sdk_hint_txt_card_list"));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_singlechoice);
        // Rows are added in JMSDK.cardItems order, so the dialog's which index maps straight back
        // to that list.
        for (JMSDK.CardItem item : JMSDK.cardItems) {
            adapter.add(item.cardName);
        }
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCardItem = JMSDK.cardItems.get(which);
                // txtCardSelected is bound only by showCardPaymentView, so this picker works
                // together with the card layout.
                txtCardSelected.setText(selectedCardItem.cardName);
            }
        });
        builder.show();
    }

    public void showLanguagePopup(View v) {
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.miki_sdk_layout_language_list, null);
        // Measuring before the popup is shown gives the content's natural size, which then sets
        // the popup's width and height.
        contentView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int contentViewWidth = contentView.getMeasuredWidth();
        final int contentViewHeight = contentView.getMeasuredHeight();
        popupWindow = new PopupWindow(this);
        popupWindow.setHeight(contentViewHeight);
        popupWindow.setWidth(contentViewWidth);
        // The popup is made focusable and outside-touchable so a tap elsewhere can close it.
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        BitmapDrawable background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(),
                R.drawable.miki_sdk_bg_language_list));
        popupWindow.setBackgroundDrawable(background);
        popupWindow.setContentView(contentView);
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        Rect anchorRect = new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
        // This centres the popup on the anchor horizontally and puts its bottom edge at the
        // anchor's vertical centre. For example, an anchor at (100,200) sized 80x40 with 120x60
        // content gives centre (140,220), so x is 80 and y is 160.
        int positionX = anchorRect.centerX() - (contentViewWidth / 2);
        int positionY = anchorRect.centerY() - contentViewHeight;

        TextView langEn = (TextView) contentView.findViewById(R.id.miki_sdk_language_en);
        TextView langVi = (TextView) contentView.findViewById(R.id.miki_sdk_language_vi);
        langEn.setText(JMSDK.getString("miki_sdk_language_en"));
        langVi.setText(JMSDK.getString("miki_sdk_language_vi"));
        popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, positionX, positionY);
    }

    public void switchToVietnamese(View v) {
        // Dismisses the popup, then restarts the screen only if the language really changes; the
        // comparison ignores case.
        if (popupWindow.isShowing())
            popupWindow.dismiss();
        if (!JMSDK.getCurrentLang().equalsIgnoreCase("vi_VN"))
            changeLanguage("vi_VN");
    }

    public void switchToEnglish(View v) {
        if (popupWindow.isShowing())
            popupWindow.dismiss();
        if (!JMSDK.getCurrentLang().equalsIgnoreCase("en_US"))
            changeLanguage("en_US");
    }

    /**
     * finish and then startActivity(getIntent()) recreate the screen with the same extras, so
     * continue_buying survives a language switch.
     */
    private void changeLanguage(String lang) {
        JMSDK.updateLanguage(lang);
        finish();
        startActivity(getIntent());
    }

    private void updateView() {
        // Every language other than en_US is treated as Vietnamese here: miki_sdk_vietnam is shown
        // and miki_sdk_us is hidden.
        if (JMSDK.getCurrentLang().equalsIgnoreCase("en_US")) {
            findViewById(R.id.miki_sdk_vietnam).setVisibility(View.GONE);
            findViewById(R.id.miki_sdk_us).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.miki_sdk_vietnam).setVisibility(View.VISIBLE);
            findViewById(R.id.miki_sdk_us).setVisibility(View.GONE);
        }
        TextView txtVi = (TextView) findViewById(R.id.miki_sdk_language_vi);
        TextView txtEn = (TextView) findViewById(R.id.miki_sdk_language_en);
        txtVi.setText(JMSDK.getString("miki_sdk_language_vi"));
        txtEn.setText(JMSDK.getString("miki_sdk_language_en"));
    }

    /**
     * Fills the main layout's header. It loads the logo, posts AccountInfo to refresh the name and
     * balance, sets the labels from the values it already has, and applies the enable flags of the
     * three payment buttons.
     */
    private void setIcon() {
        imgGameIcon = (ImageView) findViewById(R.id.miki_sdk_view_payment_ic_game);
        txtGameName = (TextView) findViewById(R.id.miki_sdk_view_payment_txt_game_name);
        txtAccount = (TextView) findViewById(R.id.miki_sdk_view_payment_txt_account);
        txtBalance = (TextView) findViewById(R.id.miki_sdk_view_payment_txt_ki);
        ImageView miki_sdk_payment_iv_logo = (ImageView) findViewById(R.id.miki_sdk_payment_iv_logo);

        // ImageLoader is a singleton, and it is initialized again with the same default options on
        // every call to this method.
        mImageLoader =  ImageLoader.getInstance();
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .showImageOnLoading(R.drawable.miki_sdk_ic_miki_ingame)
                .showImageForEmptyUri(R.drawable.miki_sdk_ic_miki_ingame)
                .showImageOnFail(R.drawable.miki_sdk_ic_miki_ingame)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).defaultDisplayImageOptions(mDisplayImageOptions).build();
        mImageLoader.init(config);

        mImageLoader.displayImage(JMSDK.logo, miki_sdk_payment_iv_logo, mDisplayImageOptions);


        // The AccountInfo signature is the digest of account id followed by game service key.
        String sign = Utils.md5(String.valueOf(JMSDK.currentAccount.getAccountId()) + JMSDK.gameServiceKey);
        FormEncodingBuilder builder = new FormEncodingBuilder();
        builder.add("account_id", String.valueOf(JMSDK.currentAccount.getAccountId()));
        System.out.println("account_id " + String.valueOf(JMSDK.currentAccount.getAccountId()));
        builder.add("sign", sign);
        RequestBody body = builder.build();
        Request request = new Request.Builder().url(JMSDK.MIKI_REST_URL + "AccountInfo").post(body).build();
        Utils.getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {

            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        // The reply is read as name|balance once quotes are stripped, e.g.
                        // "player1|3500" sets accountName to player1 and accountBalance to 3500.
                        String str = response.body().string().replace("\"", "");
                        System.out.println("str " + str);
                        StringTokenizer token = new StringTokenizer(str, "|");
                        JMSDK.currentAccount.accountName = token.nextToken();
                        JMSDK.currentAccount.accountBalance = Integer.parseInt(token.nextToken());
                        // Only the balance label is updated on the UI thread; the account label
                        // keeps the name set below until setIcon runs again.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                txtBalance.setText(JMSDK.getString("miki_sdk_view_payment_txt_ki") + " " + JMSDK.currentAccount.getAccountBalance());
                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }
        });
        // These labels use the values known before the AccountInfo reply arrives. An exception
        // here stops the remaining labels and the button visibility from being set.
        try {
            imgGameIcon.setImageResource(getApplicationInfo().icon);
            txtGameName.setText(JMSDK.gameName);
            txtAccount.setText(JMSDK.getString("miki_sdk_view_payment_txt_account") + " " + JMSDK.currentAccount.getAccountName());
            txtBalance.setText(JMSDK.getString("miki_sdk_view_payment_txt_ki") + " " + JMSDK.currentAccount.getAccountBalance());
            Button btnPaymentBank = (Button) findViewById(R.id.miki_sdk_btn_payment_bank);
            Button btnPaymentCard = (Button) findViewById(R.id.miki_sdk_btn_payment_card);
            Button btnPaymentInApp = (Button) findViewById(R.id.miki_sdk_btn_payment_inapp);
            btnPaymentBank.setText(JMSDK.getString("miki_sdk_payment_bank"));
            btnPaymentCard.setText(JMSDK.getString("miki_sdk_payment_card"));
            btnPaymentInApp.setText(JMSDK.getString("miki_sdk_payment_google_play"));

            // Each payment button follows its own JMSDK enable flag, so any combination of the
            // three can be hidden.
            if (!JMSDK.paymentBankingEnable)
                btnPaymentBank.setVisibility(View.GONE);
            else
                btnPaymentBank.setVisibility(View.VISIBLE);
            if (!JMSDK.paymentCardEnable)
                btnPaymentCard.setVisibility(View.GONE);
            else
                btnPaymentCard.setVisibility(View.VISIBLE);
            if (!JMSDK.paymentInappEnable)
                btnPaymentInApp.setVisibility(View.GONE);
            else
                btnPaymentInApp.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
        }
    }

    /**
     * Dismisses the spinner on the calling thread, then posts the toast to the main looper so
     * OkHttp callbacks can use it; key is a JMSDK string key, not display text.
     */
    private void showToast(final String key) {
        progressDialog.dismiss();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(PaymentActivity.this, JMSDK.getString(key), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.BOTTOM, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * For each JMSDK.inAppItems entry whose trimmed product id is owned in the inventory, starts
     * consumption with a null listener so the item can be bought again; a failed query only logs.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {

            try {
                if (mHelper == null) {
                    System.out.println("null");
                } else {
                    if (result.isFailure()) {
                        System.out.println("Failed to query inventory: "
                                + result);
                        return;
                    } else {
                        List<Purchase> list = new ArrayList<Purchase>();
                        for (int i = 0; i < JMSDK.inAppItems.size(); i++) {
                            if (inventory.hasPurchase(JMSDK.inAppItems.get(i).productId
                                    .trim())) {
                                mHelper.consumeAsync(
                                        inventory.getPurchase(JMSDK.inAppItems.get(i).productId
                                                .trim()),
                                        null);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                System.out.println("Failed to query inventory: "
                        + ex.getStackTrace());
            }
        }
    };

    /**
     * Reads JMSDK.cardsRefsItems afresh on every call, so the table shows whatever that static
     * list holds when the ListView asks; the item id is the row position.
     */
    private class CardRefsAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public CardRefsAdapter() {
            inflater = (LayoutInflater) PaymentActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return JMSDK.cardsRefsItems.size();
        }

        @Override
        public Object getItem(int position) {
            return JMSDK.cardsRefsItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses convertView when one is given and inflates only for new rows, then rebinds
            // both text fields each time.
            if (view == null) {
                view = inflater.inflate(R.layout.miki_sdk_layout_card_refs_item, null);
            }
            TextView txtText = (TextView) view.findViewById(R.id.miki_sdk_card_refs_item_text);
            TextView txtKi = (TextView) view.findViewById(R.id.miki_sdk_card_refs_item_ki);
            JMSDK.CardRefsItem item = JMSDK.cardsRefsItems.get(position);
            txtText.setText(item.getText());
            txtKi.setText(item.ki);
            return view;
        }
    }

    /**
     * Follows the same pattern over JMSDK.inAppItems, so a row position equals the index the click
     * listener in showInAppPaymentView reads.
     */
    private class InAppAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public InAppAdapter() {
            inflater = (LayoutInflater) PaymentActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return JMSDK.inAppItems.size();
        }

        @Override
        public Object getItem(int position) {
            return JMSDK.inAppItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.miki_sdk_layout_inapp_item, null);
            }
            TextView txtText = (TextView) view.findViewById(R.id.miki_sdk_inapp_item_text);
            TextView txtKi = (TextView) view.findViewById(R.id.miki_sdk_inapp_item_ki);
            JMSDK.InAppItem item = JMSDK.inAppItems.get(position);
            txtText.setText(item.getText());
            txtKi.setText(item.ki);
            return view;
        }
    }
}
