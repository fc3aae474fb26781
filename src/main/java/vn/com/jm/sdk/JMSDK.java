/*
 * JMSDK is a static facade that a game calls for login, purchases and a floating in-game menu
 * icon. initSdk must run first: it stores the context and preferences, then reads an optional
 * channel config and an AES-encrypted game config from the APK. It also queues asynchronous
 * fetches of the remote config and the public IP, and restores any saved account. All state lives
 * in static fields shared by the activities, OkHttp callbacks and the icon's listeners. buyItem
 * walks through login, phone verification, a balance check and finally a BuyItem request. Results
 * reach the game through LoginCallback or PaymentCallback, posted to the main looper.
 */
package vn.com.jm.sdk;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.com.jm.sdk.facebook.FacebookSdk;
import vn.com.jm.sdk.facebook.appevents.AppEventsLogger;
import vn.com.jm.sdk.facebook.login.LoginManager;

/**
 * Lint checks are silenced for the whole class: RtlHardcoded covers Gravity.LEFT on the icon, and
 * ClickableViewAccessibility covers the touch listener, which never calls performClick.
 */
@SuppressLint({ "InlinedApi", "RtlHardcoded", "ClickableViewAccessibility" })
public class JMSDK {

	// One entry from the remote config's payment.inapp.product_list. getText returns textEn only
	// when gui_lang equals en_US, ignoring case. Otherwise, including when no language is stored,
	// it returns textVi.
	static class InAppItem {
		String ki;
		String productId;
		String textEn;
		String textVi;
		String pay;

		String getText() {
			return getCurrentLang().equalsIgnoreCase(MIKI_LANG_EN) ? textEn : textVi;
		}
	}

	// One entry from payment.cards_refs.product_list. Its text follows the same language rule as
	// InAppItem.
	static class CardRefsItem {
		String ki;
		String text_vi;
		String text_en;

		String getText() {
			return getCurrentLang().equalsIgnoreCase(MIKI_LANG_EN) ? text_en : text_vi;
		}
	}

	// One entry from payment.cards.card_list. Only entries whose enable flag is true are created,
	// and cardId is upper-cased with the default locale.
	static class CardItem {

		String cardId;
		String cardName;

	}

	// Not null once initSdk has run; logout swaps in a fresh empty Account. getCurrentAccount
	// hides it while isLoggedIn is false.
	static Account currentAccount;
	static LoginCallback loginCallback;
	static PaymentCallback paymentCallback;
	/**
	 * Base64 public key from the game config
	 */
	static String base64PublicKey;
	static String gameServiceId;
	static String gameId;
	// Sent as server_id with BuyItem. It stays "SDK" until playGame is called while logged in.
	static String serverId = "SDK";

	static String paymentKey;
	static String paymentServiceId;
	static String paymentServiceKey;
	static String gameName;
	static String gameServiceKey;
	static String gcProjectID;
	/**
	 * check if user is logged in
	 */
	static boolean isLoggedIn;
	// The purchase arguments are kept in static fields, so the no-argument buyItem and its nested
	// callbacks can read them without parameters.
	static String transactionRef;
	static int itemPrice;
	static String itemCode;
	static int toAccountId;
	static int fromAccountId;
	static String linkToShare;

	// Holds "" until the getPublicIpAddress callback fills it. A BuyItem sent before then carries
	// that empty ip.
	static String deviceIP;

	// Set only when getAccount parses a stored account_info; logout clears it.
	static boolean hasSavedAccount;
	// Comes from the channel config's reference_id, or "" when that file is absent or unreadable.
	// It is used as the second path part of the config URL and as client_id in BuyItem.
	static String referenceId;

	static String inviteMessage;

	// inGameIconAdded mirrors whether the overlay is attached to the WindowManager.
	// inGameIconHasMoved lets a drag suppress the click that follows it. showInGameIcon does
	// nothing until playGame sets willShowInGameIcon.
	static boolean inGameIconAdded;
	static boolean inGameIconHasMoved;
	static boolean willShowInGameIcon;
	// Image URI for the floating icon, taken from links.logo in the remote config. Until it is
	// set, the loader shows the placeholder drawable configured for empty URIs.
	static String logo = "";

	// Created on the first show of the icon. The touch listener, saveInGameIconm and
	// hideInGameIcon all read and write this same object.
	static WindowManager.LayoutParams params;
	static LinearLayout inGameIcon;
	static ImageLoader mImageLoader;
	static DisplayImageOptions mDisplayImageOptions;

	static final String MIKI_SDK_PREF = "miki_sdk";
	// Its bytes (default charset) are the AES key that getGameConfig decrypts with. It must be 16,
	// 24 or 32 bytes long, or decryption throws and every game field stays "".
	static final String SECRET_KEY = "REPLACE_WITH_KEY";

	// Start empty. getConfigFromServer replaces a list with a new one only when that section's
	// status is true, so a false status keeps the previous list.
	static ArrayList<CardRefsItem> cardsRefsItems = new ArrayList<JMSDK.CardRefsItem>();
	static ArrayList<CardItem> cardItems = new ArrayList<JMSDK.CardItem>();
	static ArrayList<InAppItem> inAppItems = new ArrayList<JMSDK.InAppItem>();
	static SharedPreferences pref;
	static Context context;
	// Remote string overrides filled from the config's language section. getString checks them
	// before the app's string resources.
	static HashMap<String, String> langVi = new HashMap<String, String>();
	static HashMap<String, String> langEn = new HashMap<String, String>();

	static final String MIKI_LANG_EN = "en_US";
	static final String MIKI_LANG_VI = "vi_VN";
	// defaults; the channel config's "rest_url", "config_url" and "ip_url" replace them
	static String MIKI_REST_URL = "https://api.sdkvendor.example/command/";
	// String.format fills the three %s with package name, referenceId and versionName, in that
	// order.
	static String MIKI_CONFIG_URL = "https://config.sdkvendor.example/sdk-config/%s/%s/%s/config.json";
	static String MIKI_IP_URL = "https://api.ipify.org/?format=json";
	// These stay null until the remote config response is parsed; urlBanking is set only when bank
	// payment is enabled.
	static String urlRecoveryPassword;
	static String urlWebid;
	static String urlHomepage;
	static String urlBanking;
	static String urlSupportpage;
	static String appsflyerDevKey;

	// All false until the remote config arrives, so features they gate stay off if that fetch
	// fails.
	static boolean paymentBankingEnable;
	static boolean paymentCardEnable;
	static boolean paymentCardRefsEnable;

	static boolean paymentInappEnable;
	static boolean phoneVerifyEnabled;
	static boolean emailVerifyEnabled;
	static boolean homeButtonEnabled;
	static boolean supportButtonEnabled;
	static boolean userInformationDetailedEnabled;

	// Public entry point that must run before any other call, because it sets context and pref,
	// which the other methods use.
	public static void initSdk(Context context) {
		JMSDK.context = context;
		pref = context.getSharedPreferences(MIKI_SDK_PREF, Context.MODE_PRIVATE);
		// The channel config runs first because it can replace the REST, config and IP URLs and
		// sets referenceId, which the config URL below needs.
		getChannelConfig();
		getGameConfig();
		// This and the IP lookup only queue requests. Their results land in static fields later,
		// on OkHttp threads.
		getConfigFromServer();
		getPublicIpAddress();
		// The registration service is started only when Google Play services reports SUCCESS.
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (code == ConnectionResult.SUCCESS) {
			Intent regIntent = new Intent(context, RegistrationService.class);
			context.startService(regIntent);
		}
		// A fresh Account must exist before getAccount, which writes into its fields directly.
		currentAccount = new Account();
		getAccount();
		// A restored account does not count as logged in; the game still has to go through
		// showLoginView.
		isLoggedIn = false;
		// appsflyerDevKey comes from getGameConfig above, so it is "" if the game config could not
		// be read.
		AppsFlyerLib.setAppsFlyerKey(appsflyerDevKey);
		AppsFlyerLib.sendTracking(context);
		FacebookSdk.sdkInitialize(context);
		// Reapplies the stored language, or vi_VN by default, to the app resources on every start.
		updateLanguage(getCurrentLang());
	}

	// Refreshes the context, reports app activation to the event logger and re-adds the icon that
	// onPause removed. The icon only appears after playGame while logged in.
	public static void onResume(Context context) {
		JMSDK.context = context;
		AppEventsLogger.activateApp(context);
		showInGameIcon();
	}

	// hideInGameIcon saves the icon position and detaches the overlay, so it is not left on screen
	// while paused.
	public static void onPause(Context context) {
		JMSDK.context = context;
		hideInGameIcon();
	}

	// If the user is already logged in, no screen opens and the callback receives currentAccount
	// on the main looper. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start LoginActivity.
	public static void showLoginView(Context context, LoginCallback callback) {
		JMSDK.context = context;
		JMSDK.loginCallback = callback;
		if (!isLoggedIn) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					loginCallback.onLoginSuccess(currentAccount);

				}
			});
		}
	}

	// Clears the Facebook login, the in-memory account and the persisted account_info, so the next
	// initSdk restores nothing. gui_lang, the icon position and the device-token flags stay in
	// preferences.
	public static void logout(Context context) {
		LoginManager.getInstance().logOut();
		JMSDK.context = context;
		isLoggedIn = false;
		hasSavedAccount = false;
		currentAccount = new Account();
		Editor editor = pref.edit();
		editor.remove("account_info");
		editor.commit();
		hideInGameIcon();
	}

	/**
	 * Get current logged in account, call this function only when
	 * isLoggedIn() returns true.
	 * 
	 * @return current logged in account or null if not logged in.
	 * @see isLoggedIn()
	 */

	public static Account getCurrentAccount() {
		return !isLoggedIn ? null : currentAccount;
	}

	public static boolean isLoggedIn() {
		return isLoggedIn;
	}

	// Ignored when not logged in, which leaves serverId and the icon unchanged. Otherwise it
	// records the server and enables and shows the icon.
	public static void playGame(String serverId) {
		if (isLoggedIn) {
			JMSDK.serverId = serverId;
			willShowInGameIcon = true;
			showInGameIcon();
		}
	}

	// Stores every purchase argument and the callback in static fields, then runs the flow in
	// buyItem().
	public static void buyItem(Context context, int fromAccountId, int toAccountId, String itemCode, int itemPrice,
			String transactionRef, PaymentCallback callback) {

		JMSDK.context = context;
		JMSDK.fromAccountId = fromAccountId;
		JMSDK.toAccountId = toAccountId;
		JMSDK.itemCode = itemCode;
		JMSDK.itemPrice = itemPrice;
		JMSDK.transactionRef = transactionRef;
		paymentCallback = callback;

		buyItem();
	}

	// Falls back to vi_VN when nothing is stored, or when reading fails, for example when pref is
	// still null before initSdk.
	static String getCurrentLang() {
		try {
			String lang = pref.getString("gui_lang", null);
			if (lang == null) {
				lang = MIKI_LANG_VI;
			}
			return lang;
		} catch (Exception e) {

		}
		return MIKI_LANG_VI;
	}

	// Sets the JVM default locale and the app resources' locale, and persists the code under
	// gui_lang, which getCurrentLang and the item getText methods read.
	static void updateLanguage(String lang) {
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = context.getResources().getConfiguration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		Editor editor = pref.edit();
		editor.putString("gui_lang", lang);
		editor.commit();
	}

	// Registers the stored device_token with the server once per account. The flag
	// device_token_<accountId> blocks repeats. If the request fails or returns another code, the
	// flag stays unset and a later call retries.
	static void saveDeviceToken() {
		if (isLoggedIn) {
			String deviceToken = pref.getString("device_token", null);
			if (deviceToken != null) {
				boolean deviceTokenSaved = pref.getBoolean("device_token_" + currentAccount.getAccountId(), false);
				if (!deviceTokenSaved) {
					final String deviceType = "and";
					// For example, account 42 signs md5("42" + gameServiceKey + "and").
					String sign = Utils.md5(String.valueOf(currentAccount.getAccountId()) + gameServiceKey + deviceType);
					// "1.0" is used when the package version cannot be read.
					String versionName = "1.0";
					try {
						PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
						versionName = pInfo.versionName;
					} catch (Exception e) {

					}
					FormEncodingBuilder builder = new FormEncodingBuilder();
					builder.add("account_id", String.valueOf(currentAccount.getAccountId()));
					builder.add("device_type", deviceType);
					builder.add("device_token", deviceToken);
					builder.add("game_id", gameId);
					builder.add("game_version", versionName);
					builder.add("sign", sign);
					RequestBody body = builder.build();
					Request request = new Request.Builder().url(MIKI_REST_URL + "AddDeviceToken").post(body).build();

					Callback callback = new Callback() {
						@Override
						public void onFailure(Request request, IOException e) {

						}

						@Override
						public void onResponse(Response response) throws IOException {
							boolean success = response.isSuccessful();
							try {
								if (success) {
									// The body comes back as a quoted number, so quotes are
									// stripped before parsing. Only codes 1 and 2 mark the token
									// as saved.
									int code = Integer.parseInt(response.body().string().replace("\"", ""));
									if (code == 1 || code == 2) {
										Editor editor = pref.edit();
										editor.putBoolean("device_token_" + currentAccount.getAccountId(), true);

										// Account ids build up as a pipe-separated list, e.g.
										// "42", then "42|57" after account 57 registers.
										String ids = pref.getString("device_token_accounts", null);
										if (ids == null) {
											ids = String.valueOf(currentAccount.getAccountId());
										} else {
											ids += "|" + currentAccount.getAccountId();
										}
										editor.putString("device_token_accounts", ids);
										editor.commit();
									}
								}
							} catch (Exception e) {

							}
						}
					};

					Utils.getClient().newCall(request).enqueue(callback);
				}
			}
		}
	}

	// Persists the account as JSON under account_info, using the same keys getAccount reads back,
	// password included. A failure is silently ignored.
	static void saveAccount() {
		try {
			JSONObject json = new JSONObject();
			json.put("account_name", currentAccount.getAccountName());
			json.put("account_id", currentAccount.getAccountId());
			json.put("password", currentAccount.getAccountPassword());
			json.put("is_quick_play", currentAccount.isQuickPlayAccount());
			Editor editor = pref.edit();
			editor.putString("account_info", json.toString());
			editor.commit();
		} catch (Exception e) {

		}
	}

	// Looks up the remote string map for the current language first, then an Android string
	// resource with the same name. If both miss, the resource exception is caught and whatever the
	// map returned, possibly null, is returned.
	static String getString(String key) {
		String result = "";
		try {

			if (getCurrentLang().equalsIgnoreCase(MIKI_LANG_EN)) {
				result = langEn.get(key);
			} else {
				result = langVi.get(key);
			}
			if (TextUtils.isEmpty(result)) {
				int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
				result = context.getResources().getString(id);
			}
		} catch (Exception e) {

		}
		return result;
	}

	// Builds and attaches the overlay once. It needs willShowInGameIcon, a logged-in user, and no
	// overlay already added.
	static void showInGameIcon() {
		if (willShowInGameIcon) {
			if (!inGameIconAdded && isLoggedIn) {

				// NOT_FOCUSABLE keeps key input with the game, and NOT_TOUCH_MODAL passes touches
				// outside the icon through to the game window.
				params = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0,
						WindowManager.LayoutParams.TYPE_APPLICATION,
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
								| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
				params.gravity = Gravity.TOP | Gravity.LEFT;
				DisplayMetrics metrics = context.getResources().getDisplayMetrics();
				int height = metrics.heightPixels;

				params.x = pref.getInt("X", 0);
				// The saved position is used when present; otherwise it is the left edge at
				// mid-height, e.g. y = 960 on a 1920-pixel-tall screen.
				params.y = pref.getInt("Y", height / 2);
				final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				mImageLoader = ImageLoader.getInstance();
				mImageLoader.init(ImageLoaderConfiguration.createDefault(context));

				mDisplayImageOptions = new DisplayImageOptions.Builder()
						.displayer(new RoundedBitmapDisplayer(6))
						.showImageOnLoading(R.drawable.miki_sdk_ic_miki_ingame)
						.showImageForEmptyUri(R.drawable.miki_sdk_ic_miki_ingame)
						.showImageOnFail(R.drawable.miki_sdk_ic_miki_ingame).cacheInMemory(true).cacheOnDisc(true)
						.bitmapConfig(Bitmap.Config.RGB_565).build();

				ImageView image = new ImageView(context);
				mImageLoader.displayImage(logo, image, mDisplayImageOptions);
				// 42 dp in pixels, e.g. 126 px at density 3.
				image.setLayoutParams(new LayoutParams((int) (42 * metrics.density), (int) (42 * metrics.density)));
				image.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The drag handler sets this flag, so a click that ends a drag does not
						// open InGameActivity.
						if (!inGameIconHasMoved) {
							Intent intent = new Intent(context, InGameActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					}
				});

				// DOWN records the start, MOVE shifts the window by the raw finger delta, and UP
				// decides between a tap and a drag.
				image.setOnTouchListener(new View.OnTouchListener() {
					private int initialX;
					private int initialY;
					private float initialTouchX;
					private float initialTouchY;

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							initialX = params.x;
							initialY = params.y;
							initialTouchX = event.getRawX();
							initialTouchY = event.getRawY();

						} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
							// For example, a start at x=100 and a finger moved 50 px right puts
							// the window at x=150.
							params.x = initialX + (int) (event.getRawX() - initialTouchX);
							params.y = initialY + (int) (event.getRawY() - initialTouchY);
							wm.updateViewLayout(inGameIcon, params);
							inGameIconHasMoved = true;
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							// a tiny movement counts as a tap; otherwise snap the icon to the nearest edge
							if (Math.abs(event.getRawX() - initialTouchX) < 3
									&& Math.abs(event.getRawY() - initialTouchY) < 3) {
								inGameIconHasMoved = false;
							} else {
								DisplayMetrics metrics = new DisplayMetrics();
								wm.getDefaultDisplay().getMetrics(metrics);
								int width = metrics.widthPixels;
								// Snapping uses the display width, e.g. on 1080 px a drop at x=700
								// is past 540 and goes to x=1080, while x=300 goes to 0.
								if (params.x <= width / 2) {
									params.x = 0;
								} else {
									params.x = width;
								}
								wm.updateViewLayout(inGameIcon, params);
							}
						}
						// Returns false so the click listener still receives the gesture after
						// this handler has set or cleared the moved flag.
						return false;
					}
				});

				// This container, not the ImageView, is the view added to and updated by the
				// WindowManager.
				inGameIcon = new LinearLayout(context);
				inGameIcon.setOrientation(LinearLayout.VERTICAL);
				inGameIcon.setLayoutParams(new LayoutParams((int) (42 * metrics.density), (int) (42 * metrics.density)));
				inGameIcon.addView(image);

				wm.addView(inGameIcon, params);

				inGameIconAdded = true;
			}
		}
	}

	// Persists the current icon position under the X and Y keys that showInGameIcon reads.
	public static void saveInGameIconm() {
		Editor editor = pref.edit();
		editor.putInt("X", params.x);
		editor.putInt("Y", params.y);
		editor.commit();
	}

	// The position is saved before removal so the next show restores it. Clearing inGameIcon and
	// inGameIconAdded lets showInGameIcon build a new overlay.
	public static void hideInGameIcon() {
		if (inGameIconAdded && inGameIcon != null) {

			Editor editor = pref.edit();
			editor.putInt("X", params.x);
			editor.putInt("Y", params.y);
			editor.commit();

			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.removeView(inGameIcon);
			inGameIcon = null;
			inGameIconAdded = false;

		}
	}

	// There are three paths. Without login it opens LoginActivity; if phone verification is
	// required it opens InGameActivity. Otherwise it checks the balance and either buys the item
	// or opens PaymentActivity. The first two pass continue_buying.
	static void buyItem() {
		if (!isLoggedIn) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("continue_buying", true);
			context.startActivity(intent);
		} else {
			if (phoneVerifyEnabled && !currentAccount.isPhoneVerified()) {
				// start InGameActivity
				Intent intent = new Intent(context, InGameActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("continue_buying", true);
				intent.putExtra("show_get_activation_code", true);
				context.startActivity(intent);
			} else {
				// The ProgressDialog must be created and shown on the main thread, so the whole
				// request setup is posted there.
				new Handler(Looper.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						final ProgressDialog progressDialog = new ProgressDialog(context);
						progressDialog.setTitle("");
						progressDialog.setMessage(getString("miki_sdk_processing"));
						progressDialog.show();

						// The AccountInfo request is signed with md5(fromAccountId +
						// gameServiceKey).
						String sign = Utils.md5(String.valueOf(fromAccountId) + gameServiceKey);

						FormEncodingBuilder builder = new FormEncodingBuilder();
						builder.add("account_id", String.valueOf(fromAccountId));
						builder.add("sign", sign);
						RequestBody body = builder.build();
						Request request = new Request.Builder().url(MIKI_REST_URL + "AccountInfo").post(body).build();

						Callback callback = new Callback() {
							@Override
							public void onFailure(Request request, IOException e) {
								progressDialog.dismiss();
								paymentCallback("miki_sdk_buyitem_error");
							}

							@Override
							public void onResponse(Response accountResponse) throws IOException {
								progressDialog.dismiss();
								if (!accountResponse.isSuccessful()) {
									paymentCallback("miki_sdk_buyitem_error");
								} else {
									String response = accountResponse.body().string().replace("\"", "");
									// The balance is the last field: "5|20000" skips "5" and
									// yields 20000, while a body with no pipe is the balance
									// itself.
									StringTokenizer token = new StringTokenizer(response, "|");
									if (token.countTokens() > 1) {
										token.nextToken();
									}
									int balance = Integer.parseInt(token.nextToken());
									if (balance >= itemPrice) {
										try {
											// on this network thread the dialog may only be shown through the main looper
											new Handler(Looper.getMainLooper()).post(new Runnable() {

												@Override
												public void run() {
													progressDialog.show();
												}
											});

											// For example, account 7, reference "T1" and price 100
											// give md5("7" + gameServiceKey + "T1100").
											String sign = Utils.md5(String.valueOf(fromAccountId)
													+ gameServiceKey + transactionRef + itemPrice);

											FormEncodingBuilder builder = new FormEncodingBuilder();
											builder.add("account_id", String.valueOf(fromAccountId));
											builder.add("account_name", "");
											builder.add("to_account_id", String.valueOf(toAccountId));
											builder.add("to_account_name", "");
											builder.add("service_id", gameServiceId);
											builder.add("game_id", gameId);
											builder.add("server_id", serverId);
											builder.add("item_code", itemCode);
											builder.add("item_price", String.valueOf(itemPrice));
											builder.add("ip", deviceIP);
											builder.add("trans_ref", transactionRef);
											builder.add("client_id", referenceId);
											builder.add("comment", "");
											builder.add("sign", sign);
											RequestBody body1 = builder.build();
											Request request1 = new Request.Builder().url(MIKI_REST_URL + "BuyItem")
													.post(body1).build();
											// A blocking call is acceptable here because this code
											// already runs on OkHttp's callback thread, not the
											// main thread.
											Response response2 = Utils.getClient().newCall(request1).execute();
											int responseCode = Integer
													.parseInt(response2.body().string().replace("\"", ""));

											progressDialog.dismiss();

											// Any non-negative code counts as success. The four
											// known negative codes map to their own message keys,
											// and everything else maps to the generic error.
											if (responseCode >= 0) {
												if (paymentCallback != null) {
													new Handler(Looper.getMainLooper()).post(new Runnable() {

														@Override
														public void run() {
															paymentCallback.onPaymentSuccess();
														}
													});

												}
											} else if (responseCode == -10) {
												paymentCallback("miki_sdk_buyitem_error_10");
											} else if (responseCode == -11) {
												paymentCallback("miki_sdk_buyitem_error_11");
											} else if (responseCode == -40) {
												paymentCallback("miki_sdk_buyitem_error_40");
											} else if (responseCode == -44) {
												paymentCallback("miki_sdk_buyitem_error_44");
											} else {
												paymentCallback("miki_sdk_buyitem_error");
											}
										} catch (Exception e) {
											// Network or parse failures of BuyItem are reported
											// with the generic error message.
											progressDialog.dismiss();
											paymentCallback("miki_sdk_buyitem_error");
										}
									} else {
										// open PaymentActivity
										new Handler(Looper.getMainLooper()).post(new Runnable() {

											@Override
											public void run() {
												Intent intent = new Intent(context, PaymentActivity.class);
												intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent.putExtra("continue_buying", true);
												context.startActivity(intent);
											}
										});
									}
								}
							}
						};
						Utils.getClient().newCall(request).enqueue(callback);
					}
				});
			}
		}
	}

	// Looks for META-INF/selmefen.conf on the class loader first, then the asset selmefen.conf. If
	// neither exists, referenceId stays "" and the default URLs are kept.
	private static void getChannelConfig() {
		referenceId = "";
		System.out.println("Vao Day referenceId " + referenceId);
		InputStream is = context.getClass().getClassLoader().getResourceAsStream("META-INF/selmefen.conf");
		if (is == null) {
			try {
				is = context.getAssets().open("selmefen.conf");
			} catch (IOException e) {
				System.out.println("referenceId " + referenceId);
				return;
			}
		}
		try {
			// Lines are joined without separators, which is enough for JSON input.
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			br.close();
			is.close();
			JSONObject config = new JSONObject(sb.toString());
			System.out.println("referenceId " + config);
			// reference_id is required and read before the URL overrides. If it is missing, the
			// exception skips them and the defaults stay.
			referenceId = config.getString("reference_id");
			MIKI_REST_URL = config.optString("rest_url", MIKI_REST_URL);
			MIKI_CONFIG_URL = config.optString("config_url", MIKI_CONFIG_URL);
			MIKI_IP_URL = config.optString("ip_url", MIKI_IP_URL);
			System.out.println("referenceId " + referenceId);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Vao Day referenceId " + referenceId);
		}
	}

	// Queues the remote config fetch. The callback writes many static fields on an OkHttp thread,
	// so anything read before it finishes sees the earlier values.
	private static void getConfigFromServer() {
		try {
			String packageName = context.getPackageName();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			String strUrl = String.format(MIKI_CONFIG_URL, packageName, referenceId, pInfo.versionName);
			System.out.println("strUrl " + strUrl);
			Request request = new Request.Builder().url(strUrl).build();
			Callback callback = new Callback() {

				@Override
				public void onFailure(Request request, IOException e) {
					Utils.printStackTrace(e);
				}

				@Override
				public void onResponse(Response response) throws IOException {
					// The body is read before the status check, so it is consumed either way; only
					// a successful response is parsed.
					String mResponse = response.body().string();

					if (response.isSuccessful()) {
						// Sections are parsed in order, and any required key that is missing
						// throws. That leaves fields already assigned updated and every later
						// section at its previous value.
						try {
							JSONObject config = new JSONObject(mResponse);
							JSONObject links = config.getJSONObject("links");
							System.out.println("links " + links);
							urlHomepage = links.getString("homepage");
							urlWebid = links.getString("webid");
							urlRecoveryPassword = links.getString("recovery_password");
							logo = links.getString("logo");

							JSONObject payment = config.getJSONObject("payment");
							JSONObject cards = payment.getJSONObject("cards");
							JSONObject cards_refs = payment.getJSONObject("cards_refs");
							JSONObject banks = payment.getJSONObject("banks");
							JSONObject inapp = payment.getJSONObject("inapp");

							// bank payment
							paymentBankingEnable = banks.getBoolean("status");
							if (paymentBankingEnable) {
								urlBanking = banks.getString("link");
							}

							// cards ref
							paymentCardRefsEnable = cards_refs.getBoolean("status");
							if (paymentCardRefsEnable) {
								cardsRefsItems = new ArrayList<JMSDK.CardRefsItem>();
								JSONArray cardRefsList = cards_refs.getJSONArray("product_list");
								System.out.println("cardRefsList " + cardRefsList);
								for (int i = 0; i < cardRefsList.length(); i++) {
									JSONObject objAccount = cardRefsList.getJSONObject(i);
									CardRefsItem item = new CardRefsItem();
									item.text_en = objAccount.getString("text_en");
									item.text_vi = objAccount.getString("text_vi");
									item.ki = objAccount.getString("ki");
									cardsRefsItems.add(item);
								}
							}

							// cards
							paymentCardEnable = cards.getBoolean("status");
							if (paymentCardEnable) {
								cardItems = new ArrayList<JMSDK.CardItem>();
								JSONArray cardList = cards.getJSONArray("card_list");
								for (int i = 0; i < cardList.length(); i++) {
									JSONObject objAccount = cardList.getJSONObject(i);
									// Cards with enable false are skipped entirely.
									boolean status = objAccount.getBoolean("enable");
									if (status) {
										CardItem item = new CardItem();
										item.cardId = objAccount.getString("card_id").toUpperCase(Locale.getDefault());
										item.cardName = objAccount.getString("card_name");
										cardItems.add(item);
									}
								}
							}

							// inapp
							paymentInappEnable = inapp.getBoolean("status");
							if (paymentInappEnable) {
								inAppItems = new ArrayList<JMSDK.InAppItem>();
								JSONArray productList = inapp.getJSONArray("product_list");
								for (int i = 0; i < productList.length(); i++) {
									JSONObject objAccount = productList.getJSONObject(i);
									InAppItem item = new InAppItem();
									item.ki = objAccount.getString("ki");
									item.productId = objAccount.getString("product_id");
									item.textEn = objAccount.getString("text_en");
									item.textVi = objAccount.getString("text_vi");
									item.pay = objAccount.getString("pay");
									inAppItems.add(item);
								}
							}

							// language
							langVi = new HashMap<String, String>();
							langEn = new HashMap<String, String>();
							JSONObject language = config.getJSONObject("language");
							JSONArray langList = language.getJSONArray("en");
							for (int i = 0; i < langList.length(); i++) {
								JSONObject objAccount = langList.getJSONObject(i);
								langEn.put(objAccount.getString("key"), objAccount.getString("value"));
							}

							langList = language.getJSONArray("vi");
							for (int i = 0; i < langList.length(); i++) {
								JSONObject objAccount = langList.getJSONObject(i);
								langVi.put(objAccount.getString("key"), objAccount.getString("value"));
							}

							// facebook
							JSONObject facebook = config.getJSONObject("facebook");
							inviteMessage = facebook.getString("invite_message");
							// optString leaves an absent link_to_share as an empty string instead
							// of failing the parse.
							linkToShare = facebook.optString("link_to_share");
							System.out.println("link_to_share " + facebook);
							// other

							gameName = config.getString("game_name");
							phoneVerifyEnabled = config.getBoolean("phone_activate_enabled");
							emailVerifyEnabled = config.getBoolean("email_activate_enabled");
							homeButtonEnabled = config.getBoolean("home_button_enabled");
							supportButtonEnabled = config.getBoolean("support_button_enabled");
							userInformationDetailedEnabled = config.getBoolean("user_information_detailed_enabled");
							urlSupportpage = config.getString("support_link");
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
					}
				}
			};
			OkHttpClient client = Utils.getClient();
			// The 5-second connect and 10-second read timeouts are set on the client returned by
			// Utils.getClient before the call is queued.
			client.setConnectTimeout(5, TimeUnit.SECONDS);
			client.setReadTimeout(10, TimeUnit.SECONDS);
			client.newCall(request).enqueue(callback);

		} catch (Exception e) {
			Utils.printStackTrace(e);
		}
	}

	// Every field is reset to "" first, so any failure below leaves empty strings rather than
	// nulls. Failures are silent.
	private static void getGameConfig() {
		appsflyerDevKey = "";
		gameServiceId = "";
		gameServiceKey = "";
		gcProjectID = "";
		gameId = "";
		paymentKey = "";
		paymentServiceId = "";
		paymentServiceKey = "";
		base64PublicKey = "";

		// Same lookup order as the channel config: a META-INF resource, then an asset with the
		// same base name.
		InputStream is = context.getClass().getClassLoader().getResourceAsStream("META-INF/selmefen_game.conf");
		if (is == null) {
			try {
				is = context.getAssets().open("selmefen_game.conf");
			} catch (IOException e) {
				return;
			}
		}
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			StringBuffer sb = new StringBuffer();
			String line = br.readLine();
			while (line != null) {
				sb.append(line);
				line = br.readLine();
			}
			br.close();
			is.close();
			String base64 = sb.toString();
			SecretKeySpec skey = new SecretKeySpec(SECRET_KEY.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skey);
			// The file holds Base64 text of AES/ECB/PKCS5 ciphertext. Once decrypted and decoded
			// with the default charset, it is a JSON object.
			byte[] output = cipher.doFinal(Base64.decode(base64, Base64.DEFAULT));
			String deFile = new String(output);
			JSONObject config = new JSONObject(deFile);
			gameId = config.getString("game_id");
			gameServiceId = config.getString("game_service_id");
			gameServiceKey = config.getString("game_service_key");
			paymentKey = config.getString("payment_key");
			paymentServiceId = config.getString("payment_service_id");
			paymentServiceKey = config.getString("payment_service_key");
			base64PublicKey = config.getString("ecoded_public_key");
			gcProjectID = config.getString("google_project_id");
			appsflyerDevKey = config.getString("appflyer_dev_key");
		} catch (Exception e) {

		}
	}

	// Writes straight into currentAccount. hasSavedAccount becomes true only if all four keys
	// parse; a later failure can leave earlier fields already filled.
	private static void getAccount() {
		String jsonString = pref.getString("account_info", null);
		if (jsonString != null) {
			try {
				JSONObject json = new JSONObject(jsonString);
				currentAccount.accountId = json.getInt("account_id");
				currentAccount.accountName = json.getString("account_name");
				currentAccount.accountPassword = json.getString("password");
				currentAccount.isQuickPlay = json.getBoolean("is_quick_play");
				hasSavedAccount = true;
			} catch (Exception e) {

			}
		}
	}

	// deviceIP is "" until a response arrives. On success with an ip field the early return keeps
	// it; on a non-2xx status, a parse failure or a network failure, Utils.getLocalIpAddress is
	// used instead.
	private static void getPublicIpAddress() {
		deviceIP = "";
		Request request = new Request.Builder().url(MIKI_IP_URL).build();
		Callback callback = new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					try {
						JSONObject json = new JSONObject(response.body().string());
						deviceIP = json.getString("ip");
						return;
					} catch (Exception e) {

					}
				}
				deviceIP = Utils.getLocalIpAddress();
			}

			@Override
			public void onFailure(Request request, IOException e) {
				deviceIP = Utils.getLocalIpAddress();
			}
		};
		Utils.getClient().newCall(request).enqueue(callback);
	}

	// Does nothing when no PaymentCallback is registered. Otherwise it resolves the message key
	// through getString and calls onPaymentError on the main looper.
	static void paymentCallback(final String key) {
		if (paymentCallback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					paymentCallback.onPaymentError(getString(key));
				}
			});
		}
	}
}
