/*
 * Runs the SDK's sign-in screen. It shows a login or register layout, checks the input, and posts
 * signed forms with OkHttp to the REST endpoints VerifyAccount, CreateAccount, QuickPlay,
 * AccountByEmail and CreateAccount2s, writing the outcome into the shared JMSDK.currentAccount and
 * JMSDK.isLoggedIn. Facebook and Google+ sign-in both end in loginSocial, which looks the account
 * up by email and creates one when the lookup returns an empty list. OkHttp callbacks run off the
 * main thread, so each success path ends in callback() and each request's error paths end in
 * showToast; both post their UI work to the main looper. The campaign value mUTMBase64 is added to
 * each request only when it is non-empty.
 */
package vn.com.jm.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import vn.com.jm.sdk.facebook.AccessToken;
import vn.com.jm.sdk.facebook.CallbackManager;
import vn.com.jm.sdk.facebook.FacebookCallback;
import vn.com.jm.sdk.facebook.FacebookException;
import vn.com.jm.sdk.facebook.FacebookSdk;
import vn.com.jm.sdk.facebook.GraphRequest;
import vn.com.jm.sdk.facebook.GraphResponse;
import vn.com.jm.sdk.facebook.appevents.AppEventsLogger;
import vn.com.jm.sdk.facebook.applinks.AppLinkData;
import vn.com.jm.sdk.facebook.login.LoginManager;
import vn.com.jm.sdk.facebook.login.LoginResult;
import vn.com.jm.sdk.util.PrefManager;

/**
 * InflateParams is suppressed because showLanguagePopup inflates its layout with a null parent.
 */
@SuppressLint("InflateParams")
public class LoginActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Request code handed to startResolutionForResult in resolveSignInError and matched in
	 * onActivityResult; checkGooglePlaySevices also opens its error dialog with code 0, so that
	 * dialog's result lands in the same case.
	 */
	private static final int RC_SIGN_IN = 0;	
	/**
	 * Set only by showLanguagePopup; the two switch methods call isShowing on it, so they rely on
	 * the popup having been created first.
	 */
	private PopupWindow popupWindow;
	/**
	 * These fields point at whichever layout showLoginView or showRegisterView inflated last;
	 * txtEmail and txtRepassword are bound only by the register layout.
	 */
	private EditText txtUsername;
	private EditText txtPassword;
	private EditText txtEmail;
	private EditText txtRepassword;
	/**
	 * Read from the "continue_buying" intent extra; callback() uses it to choose between starting
	 * a purchase and notifying JMSDK.loginCallback.
	 */
	private boolean continueBuying;

	/**
	 * mConnectionResult holds the last failure from onConnectionFailed, mSignInClicked records
	 * that the user asked for Google sign-in, and mIntentInProgress stops a second resolution from
	 * starting while one is on screen.
	 */
	private GoogleApiClient mGoogleApiClient;
	private ConnectionResult mConnectionResult;
	private boolean mSignInClicked;
	private boolean mIntentInProgress;

	/**
	 * Receives activity results forwarded from onActivityResult so the LoginManager callback
	 * registered in onCreate can fire.
	 */
	private CallbackManager callbackManager;
	private ProgressDialog progressDialog;

	/**
	 * Shared image loader and options that draw JMSDK.logo into the header of the current layout.
	 */
	private ImageLoader mImageLoader;
	private DisplayImageOptions mDisplayImageOptions;

	private ImageView miki_sdk_header_register_logo;
	private ImageView miki_sdk_header_login_logo;

	/**
	 * Campaign value sent as "campaign"; loaded from preferences key "utm" (default
	 * JMSDK.referenceId) and replaced in onResume by the last path segment of a deferred app link.
	 */
	private String mUTMBase64;
	
	/**
	 * Filled in onCreate and joined as screen|OS|version|internet into the "comment" form field; a
	 * 720 by 1280 display on release 5.1 gives "720x1280|AND|5.1|" followed by the Utils.check3G
	 * result.
	 */
	String screen = "";
	String internet = "";
	String OS = "";
	String version = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
//		KeyHash
		try {
			// Logs a Base64 SHA digest of each signing certificate under the tag FaceLoginKeyHash;
			// any failure is only printed and onCreate carries on.
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.i("FaceLoginKeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {
			try{
				e.printStackTrace();
			}catch(Exception e2){
				e2.printStackTrace();
			}
		} catch (NoSuchAlgorithmException e) {
			try{
				e.printStackTrace();
			}catch(Exception e2){
				e2.printStackTrace();
			}
		} catch (NullPointerException e) {
			try{
				e.printStackTrace();
			}catch(Exception e2){
				e2.printStackTrace();
			}
		} catch (Exception e) {
			try{
				e.printStackTrace();
			}catch(Exception e2){
				e2.printStackTrace();
			}
		}
//		KeyHash
//		Facebook
		try {
			// The Facebook SDK is initialised before CallbackManager and LoginManager are used
			// further down.
			FacebookSdk.sdkInitialize(getApplicationContext());

			// An inbound app link target is only logged here; the campaign comes from the deferred
			// link fetched in onResume.
			Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
			if (targetUrl != null) {
				Log.d("LoginActivity", "App Link Target URL: " + targetUrl.toString());
			}

			DisplayMetrics dm = getResources().getDisplayMetrics();
			int height = dm.heightPixels;
			int width = dm.widthPixels;
			// Width and height are raw pixels in the current orientation, so a 1080 by 1920
			// portrait screen gives "1080x1920".
			screen = width + "x" + height;
			internet = Utils.check3G(LoginActivity.this);
			OS = "AND";
			version = Build.VERSION.RELEASE;

			continueBuying = getIntent().getBooleanExtra("continue_buying", false);

			// The login layout goes up before progressDialog exists; showLoginView never touches
			// the dialog, so this order works.
			showLoginView(null);

			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("");
			progressDialog.setMessage(JMSDK.getString("miki_sdk_processing"));
			PrefManager mPrefManager = new PrefManager(this);
			mUTMBase64 = mPrefManager.getString("utm", JMSDK.referenceId);

			callbackManager = CallbackManager.Factory.create();
			// Facebook login results reach this callback through callbackManager, fed by
			// onActivityResult.
			LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

				@Override
				public void onSuccess(LoginResult loginResult) {
					AccessToken accessToken = AccessToken.getCurrentAccessToken();

					// Without the email permission the user is asked either to grant it again or
					// to go on without an email.
					if(!accessToken.getPermissions().contains("email"))
					{
						Log.i("onCreatefacebookCallback:", "vao if");
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
						builder.setMessage(JMSDK.getString("miki_sdk_login_fb_need_email_permission"));
						builder.setPositiveButton(JMSDK.getString("miki_sdk_login_accept"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								List<String> mPermission  = Arrays.asList(new String[] {"email"});
								// Accepting asks again for the email permission alone; its result
								// comes back through this same callback.
								LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, mPermission);
							}
						});
						builder.setNegativeButton(JMSDK.getString("miki_sdk_login_reject"), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Each login step dismisses and then shows the dialog so it is
								// visible while the request runs.
								progressDialog.dismiss();
								progressDialog.show();

								Log.i("onCreatefacebookCallback:", "nhan button tu choi");

								// The rejecting branch asks only for "id", so the email comes back
								// empty and is replaced by the id-based address below.
								GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject jsonData, GraphResponse response) {
										try {
											String userId = jsonData.optString("id");
											String email = jsonData.optString("email");
											if (email == null || TextUtils.isEmpty(email)) {
												email = userId + "@facebook.com";
												showToast("miki_sdk_login_facebook_have_not_email");
											}

											// Without a user id no account lookup is made and an
											// error toast is shown.
											if ((userId != null) && (!TextUtils.isEmpty(userId))) {
												loginSocial(email, userId);
											} else {
												showToast("miki_sdk_login_error");
											}
											Log.d("onCreatefacebookCallbackTuChoiuserId:", userId);
											Log.i("onCreatefacebookCallbackTuChoiemail:", email);

										} catch (Exception e) {
											showToast("miki_sdk_login_error");
										}
									}
								});
								Bundle parameters = new Bundle();
								parameters.putString("fields", "id");
								request.setParameters(parameters);
								request.executeAsync();	
							}
						});
						builder.show();
					}
					else
					{
						progressDialog.dismiss();
						progressDialog.show();
						Log.i("onCreatefacebookCallback:", "vao else");
						GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
							@Override
							public void onCompleted(JSONObject jsonData, GraphResponse response) {
								try {
									String userId = jsonData.optString("id");
									String email = jsonData.optString("email");
									if (email == null || TextUtils.isEmpty(email)) {
										email = userId + "@facebook.com";
										showToast("miki_sdk_login_facebook_have_not_email");
									}

									if ((userId != null) && (!TextUtils.isEmpty(userId))) {
										loginSocial(email, userId);
									} else {
										showToast("miki_sdk_login_error");
									}
									Log.d("onCreatefacebookCallbackemail:", email);
									Log.d("onCreatefacebookCallbackuserId:", userId);


								} catch (Exception e) {
									showToast("miki_sdk_login_error");
								}
							}
						});		
						Bundle parameters = new Bundle();
						// Here the email permission is granted, so both id and email are
						// requested.
						parameters.putString("fields", "id, email");
						request.setParameters(parameters);
						request.executeAsync();
					}
				}

				@Override
				public void onCancel() {
				}

				@Override
				public void onError(FacebookException error) {
					// Clears the Facebook session so the next button press starts a fresh login.
					LoginManager.getInstance().logOut();
				}
			});
//			Facebook
			mGoogleApiClient = new GoogleApiClient.Builder(this)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(Plus.API)
			.addScope(Plus.SCOPE_PLUS_LOGIN)
			.build();
		}
		catch (Exception e) {
			// A failure anywhere in this setup is only printed; later methods assume
			// callbackManager, progressDialog and mGoogleApiClient were set.
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Every result goes to the Facebook callback manager first; only RC_SIGN_IN gets Google
		// handling afterwards.
		callbackManager.onActivityResult(requestCode, responseCode, intent);
		switch (requestCode) {
		case RC_SIGN_IN:
			Log.d("onActivityResult", "requestCode" + requestCode);
			if(!progressDialog.isShowing()) {
				progressDialog.show();
			}
			// A cancelled resolution clears mSignInClicked, so the next onConnectionFailed stores
			// the result without prompting again.
			if (responseCode != RESULT_OK) {
				mSignInClicked = false;
			}

			// The resolution has finished, so reconnecting lets onConnected or onConnectionFailed
			// report the new state.
			mIntentInProgress = false;
			if (!mGoogleApiClient.isConnecting()) {
				mGoogleApiClient.connect();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records an app activation with the Facebook event logger each time the screen resumes.
		AppEventsLogger.activateApp(this);
		AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
			@Override
			public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
				if (appLinkData != null) {
					Bundle b = appLinkData.getArgumentBundle();
					String targetUrl = b.getString("target_url");
					Log.d("targetUrl", String.valueOf(targetUrl));
					
					Log.d("DEBUG_FACEBOOK_SDK", b.toString());
					// The last path segment of the target URL is kept as the campaign
					if(targetUrl != null && !TextUtils.isEmpty(targetUrl))
					{
						try{
							// Keeps the text after the last slash, so "x/y/abc" stores "abc"; with
							// no slash lastIndexOf is -1 and the whole string is kept; a trailing
							// slash gives an empty string, which requests then skip.
							mUTMBase64 = targetUrl.substring(targetUrl.lastIndexOf("/") + 1, targetUrl.length() );
							PrefManager mPrefManager = new PrefManager(LoginActivity.this);
							mPrefManager.putString("utm", mUTMBase64);
						}
						catch(IndexOutOfBoundsException e)
						{
							// The fallback text is kept only in memory and is not written to
							// preferences.
							mUTMBase64 = "IndexOutOfBoundsException: Userinput = " + targetUrl;
						}
						catch(Exception e)
						{
							mUTMBase64 = "Exception Userinput = " + targetUrl;
						}
						Log.d("mUTMBase64",mUTMBase64);
					}
				}
				else {
					Log.d("DEBUG_FACEBOOK_SDK", "AppLinkData is Null");
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Null when the setup in onCreate threw before the client was built.
		if(mGoogleApiClient != null){
			mGoogleApiClient.connect();
		}

		// Each start builds a tracker from the global_tracker config and sends a "Login" screen
		// view.
		GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
		Tracker t = ga.newTracker(R.xml.global_tracker);
		t.setScreenName("Login");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Disconnects only a connected client, balancing the connect in onStart.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog is dismissed here so it does not outlive the activity window.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}	 
	}

	@Override
	public void onBackPressed() {
		// The activity closes first, then the host app is told through onCloseLoginView.
		super.onBackPressed();
		if (JMSDK.loginCallback != null) {
			JMSDK.loginCallback.onCloseLoginView();
		}
	}

	// GOOGLE LOGIN
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Usually reached right after onStart connects with no signed-in account; the result is
		// kept for when the user presses the Google button.
		progressDialog.dismiss();
		Log.d("onConnectionFailed", "result" + result.toString());
		if (!mIntentInProgress) {
			// Store the ConnectionResult so that we can use it later when the user clicks
			// 'sign-in'.
			mConnectionResult = result;

			if (mSignInClicked) {
				// The user has already clicked 'sign-in' so we attempt to resolve all
				// errors until the user is signed in, or they cancel.
				resolveSignInError();		
			}
		}
	}

	// GOOGLE LOGIN
	@Override
	public void onConnected(Bundle connectionHint) {
		// Reads the account name, then clears the default account and revokes access so the next
		// Google sign-in prompts again; Google logins always send id "0" to loginSocial.
		progressDialog.dismiss();
		mSignInClicked = false;
		Log.i("onConnected", "start");
		Person pe = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		if(pe != null){
			String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
			// The account name must be read before clearing and revoking, because those end the
			// session.
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
			mGoogleApiClient.disconnect();

			String id = "0";
			loginSocial(email, id);
		}
		else
		{
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}
	}

	// GOOGLE LOGIN
	@Override
	public void onConnectionSuspended(int cause) {
		// A suspended connection is simply reopened.
		mGoogleApiClient.connect();
	}

	/*
	 * ------------------------------- ---[BEGIN] EVENT CALLBACK[BEGIN]--- -------------------------------
	 */
	public void showRegisterView(View v) {
		// Swaps in the register layout, so the text fields and logo view are rebound to its views.
		setContentView(R.layout.miki_sdk_layout_register);

		miki_sdk_header_register_logo = (ImageView) findViewById(R.id.miki_sdk_header_register_logo);

		if (mImageLoader != null) {
			// The singleton loader is destroyed before init so the configuration built below takes
			// effect.
			mImageLoader.destroy();
		}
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
		ImageLoaderConfiguration mImageLoaderConfiguration = 
				new ImageLoaderConfiguration.Builder(
						getApplicationContext())
				.defaultDisplayImageOptions(mDisplayImageOptions)
				.build();
		mImageLoader.init(mImageLoaderConfiguration);
		// The placeholder drawable is shown while loading, for an empty logo URI and on failure.
		mImageLoader.displayImage(JMSDK.logo, miki_sdk_header_register_logo, mDisplayImageOptions);



		txtUsername = (EditText) findViewById(R.id.miki_sdk_register_txt_username);
		txtPassword = (EditText) findViewById(R.id.miki_sdk_register_txt_password);
		txtRepassword = (EditText) findViewById(R.id.miki_sdk_register_txt_repassword);
		txtEmail = (EditText) findViewById(R.id.miki_sdk_register_txt_email);
		txtUsername.setHint(JMSDK.getString("miki_sdk_hint_txt_username"));
		txtPassword.setHint(JMSDK.getString("miki_sdk_hint_txt_password"));
		txtRepassword.setHint(JMSDK.getString("miki_sdk_hint_txt_repassword"));
		txtEmail.setHint(JMSDK.getString("miki_sdk_hint_txt_email"));

		// Pressing Enter on the email field submits the registration.
		txtEmail.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					btnRegisterClick(null);
					return true;
				}
				return false;
			}
		});
		TextView headerLogin = (TextView) findViewById(R.id.miki_sdk_header_login);
		TextView headerRegister = (TextView) findViewById(R.id.miki_sdk_header_register);
		Button btnAccept = (Button) findViewById(R.id.miki_sdk_btn_accept);

		headerLogin.setText(JMSDK.getString("miki_sdk_header_login"));
		headerRegister.setText(JMSDK.getString("miki_sdk_header_register"));
		btnAccept.setText(JMSDK.getString("miki_sdk_btn_accept"));
	}

	public void showLoginView(View v) {
		setContentView(R.layout.miki_sdk_layout_login);
		// Shows the flag for the current language and sets the language labels.
		updateView();

		miki_sdk_header_login_logo = (ImageView) findViewById(R.id.miki_sdk_header_login_logo);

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
		ImageLoaderConfiguration mImageLoaderConfiguration = 
				new ImageLoaderConfiguration.Builder(
						getApplicationContext())
				.defaultDisplayImageOptions(mDisplayImageOptions)
				.build();
		mImageLoader.init(mImageLoaderConfiguration);
		mImageLoader.displayImage(JMSDK.logo, miki_sdk_header_login_logo, mDisplayImageOptions);


		txtUsername = (EditText) findViewById(R.id.miki_sdk_login_txt_username);
		txtPassword = (EditText) findViewById(R.id.miki_sdk_login_txt_password);
		txtUsername.setHint(JMSDK.getString("miki_sdk_hint_txt_username"));
		txtPassword.setHint(JMSDK.getString("miki_sdk_hint_txt_password"));
		// Pressing Enter in the password field submits the login.
		txtPassword.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					btnLoginClick(null);
					return true;
				}
				return false;
			}
		});


		TextView headerLogin = (TextView) findViewById(R.id.miki_sdk_header_login);
		TextView headerRegister = (TextView) findViewById(R.id.miki_sdk_header_register);
		Button btnLogin = (Button) findViewById(R.id.miki_sdk_btn_login);
		Button btnQuickPlay = (Button) findViewById(R.id.miki_sdk_btn_quick_play);
		Button btnGoogle = (Button) findViewById(R.id.miki_sdk_btn_google);
		Button btnFacebook = (Button) findViewById(R.id.miki_sdk_btn_facebook);
		TextView btnForgot = (TextView) findViewById(R.id.miki_sdk_btn_forgot_password);

		headerLogin.setText(JMSDK.getString("miki_sdk_header_login"));
		headerRegister.setText(JMSDK.getString("miki_sdk_header_register"));
		btnLogin.setText(JMSDK.getString("miki_sdk_btn_login"));
		btnQuickPlay.setText(JMSDK.getString("miki_sdk_btn_quick_play"));
		btnGoogle.setText(JMSDK.getString("miki_sdk_btn_google"));
		btnFacebook.setText(JMSDK.getString("miki_sdk_btn_facebook"));
		btnForgot.setText(JMSDK.getString("miki_sdk_btn_forgot_password"));

		// A saved account fills in its name and the placeholder "********"; btnLoginClick compares
		// against this placeholder to tell whether the password was changed.
		if (JMSDK.hasSavedAccount) {
			txtUsername.setText(JMSDK.currentAccount.getAccountName());
			txtPassword.setText("********");
		}
	}

	/**
	 * Has two input paths: typed credentials, or a saved account whose fields may have been
	 * edited. Both end in the same VerifyAccount request.
	 */
	public void btnLoginClick(View v) {
		String accountName;
		String password;
		if (JMSDK.hasSavedAccount == false) {
			accountName = txtUsername.getText().toString();
			if (accountName.length() < 1) {
				showToast("miki_sdk_login_username_empty");
				return;
			}
			password = txtPassword.getText().toString();
			if (password.length() < 1) {
				showToast("miki_sdk_login_password_empty");
				return;
			}
			// Only the Utils.md5 result is stored and sent, never the typed password.
			password = Utils.md5(password);

			JMSDK.currentAccount.accountName = accountName;
			JMSDK.currentAccount.accountPassword = password;
		} else {
			// A saved account's stored password is sent as is, without hashing it again.
			accountName = JMSDK.currentAccount.getAccountName();
			password = JMSDK.currentAccount.getAccountPassword();

			String accountName2 = txtUsername.getText().toString();
			// An edited username replaces the saved name, while the saved password is kept unless
			// it was edited too.
			if (accountName.equals(accountName2) == false) {
				accountName = accountName2;
				if (accountName.length() < 1) {
					showToast("miki_sdk_login_username_empty");
					return;
				}
				JMSDK.currentAccount.accountName = accountName;
			}
			// Any text other than the placeholder counts as a new password and is hashed.
			if (txtPassword.getText().toString().equals("********") == false) {
				password = txtPassword.getText().toString();
				if (password.length() < 1) {
					showToast("miki_sdk_login_password_empty");
					return;
				}
				password = Utils.md5(password);
				JMSDK.currentAccount.accountPassword = password;
			}
		}

		progressDialog.dismiss();
		progressDialog.show();
		
		String comment = screen + "|" + OS + "|" + version + "|" + internet;
		// The sign is Utils.md5 over name, password, service key, IP, service id, reference id and
		// comment, in that order; the key itself is not sent as a field.
		String sign = Utils.md5(accountName + password + JMSDK.gameServiceKey + JMSDK.deviceIP + JMSDK.gameServiceId + JMSDK.referenceId + comment);
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("account_name", accountName);
		builder.add("password", password);
		builder.add("ip", JMSDK.deviceIP);
		builder.add("service_id", JMSDK.gameServiceId);
		builder.add("client_id", JMSDK.referenceId);
		builder.add("comment", comment);
		builder.add("sign", sign);
		
		// campaign is added only when a non-empty value exists.
		if(mUTMBase64 != null && !TextUtils.isEmpty(mUTMBase64))
		{
			builder.add("campaign", mUTMBase64);
		}
		RequestBody formBody = builder.build();
		Request request = new Request.Builder()
		.url(JMSDK.MIKI_REST_URL + "VerifyAccount")
		.post(formBody)
		.build();
		// enqueue runs the callback on a background thread, so UI work goes through showToast and
		// callback().
		Utils.getClient().newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				System.out.println("response " + response);
				if (response.isSuccessful()) {
					try {
						String str = response.body().string();
						System.out.println("str= " + str);
						// The body is a quoted number such as "\"123\"", so stripping quotes
						// leaves "123"; a non-numeric body throws and ends in the generic error
						// toast.
						str = str.replace("\"", "");
						System.out.println("str2= " + str);
						int result = Integer.parseInt(str);
						System.out.println("result= " + result);
						// A positive result is the account id.
						if (result > 0) {
							JMSDK.currentAccount.accountId = result;
							// isQuickPlay stays true only when a saved quick-play account logs in;
							// every other login clears it.
							if (JMSDK.hasSavedAccount && JMSDK.currentAccount.isQuickPlay) {
								JMSDK.currentAccount.isQuickPlay = true;
							} else {
								JMSDK.currentAccount.isQuickPlay = false;
							}
							// Further account details and phone verification are fetched before
							// the account is saved.
							Utils.getAccountInfo();
							Utils.hasPhoneVerified();

							JMSDK.isLoggedIn = true;
							JMSDK.saveAccount();
							JMSDK.saveDeviceToken();
							progressDialog.dismiss();
							callback();

						} else if (result == -49) {
							showToast("miki_sdk_login_account_blocked");
						} else if (result == -10 || result == -14 || result == -18) {
							showToast("miki_sdk_login_incorrect");
						} else {
							showToast("miki_sdk_login_error");
						}
						// Returning here keeps a handled result from also showing the generic
						// error below.
						return;
					} catch (Exception e) {
						e.printStackTrace();
						Log.d("login", "error");
					}
				}
				showToast("miki_sdk_login_error");
			}

			@Override
			public void onFailure(Request request, IOException e) {
				showToast("miki_sdk_login_error");
			}
		});
	}

	/**
	 * Checks in order that username, password and repeated password are non-empty and that the two
	 * passwords match; the first failure shows its toast and stops.
	 */
	public void btnRegisterClick(View v) {
		String accountName = txtUsername.getText().toString();
		if (accountName.length() < 1) {
			showToast("miki_sdk_login_username_empty");
			return;
		}
		String password = txtPassword.getText().toString();
		if (password.length() < 1) {
			showToast("miki_sdk_login_password_empty");
			return;
		}
		String repassword = txtRepassword.getText().toString();
		if (repassword.length() < 1) {
			showToast("miki_sdk_login_repassword_empty");
			return;
		}
		if (repassword.equals(password) == false) {
			showToast("miki_sdk_login_repassword_incorrect");
			return;
		}
		password = Utils.md5(password);
		JMSDK.currentAccount.accountName = accountName;
		JMSDK.currentAccount.accountPassword = password;

		progressDialog.dismiss();
		progressDialog.show();
		
		String comment = screen + "|" + OS + "|" + version + "|" + internet;
		// The sign order differs from login (name, password, key, IP, comment, reference id), and
		// the field names are "accountname" and "reference_id".
		String sign = Utils.md5(accountName + password + JMSDK.gameServiceKey + JMSDK.deviceIP + comment + JMSDK.referenceId);
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("accountname", accountName);
		builder.add("password", password);
		builder.add("ip", JMSDK.deviceIP);
		builder.add("reference_id", JMSDK.referenceId);
		builder.add("comment", comment);
		builder.add("sign", sign);
		if(mUTMBase64 != null && !TextUtils.isEmpty(mUTMBase64))
		{
			builder.add("campaign", mUTMBase64);
		}
		RequestBody formBody = builder.build();
		Request request = new Request.Builder()
		.url(JMSDK.MIKI_REST_URL + "CreateAccount")
		.post(formBody)
		.build();
		Utils.getClient().newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					try {
						String str = response.body().string();
						str = str.replace("\"", "");
						int result = Integer.parseInt(str);
						// A new account's balance and verification flags are reset locally instead
						// of being fetched.
						if (result > 0) {
							JMSDK.currentAccount.accountId = result;
							JMSDK.currentAccount.isQuickPlay = false;
							JMSDK.currentAccount.accountBalance = 0;
							JMSDK.currentAccount.isPhoneVerified = false;
							JMSDK.currentAccount.isEmailVerified = false;

							JMSDK.isLoggedIn = true;
							JMSDK.saveAccount();
							JMSDK.saveDeviceToken();
							progressDialog.dismiss();
							callback();
						} else if (result == -11) {
							showToast("miki_sdk_register_existed");
						} else if (result == -14) {
							showToast("miki_sdk_register_illegal");
						} else {
							showToast("miki_sdk_register_error");
						}
						return;
					} catch (Exception e) {
						showToast("miki_sdk_register_error");
						return;
					}
				}
				showToast("miki_sdk_register_error");
			}

			@Override
			public void onFailure(Request request, IOException e) {
				showToast("miki_sdk_register_error");
			}
		});
	}

	/**
	 * An existing quick-play account is verified again through btnQuickPlayClick; otherwise a new
	 * one is requested from QuickPlay.
	 */
	public void btnGetNewQuickPlayAccountClick(View v) {
		if (JMSDK.currentAccount.isQuickPlayAccount()) {
			btnQuickPlayClick(null);
		} else {
			progressDialog.dismiss();
			progressDialog.show();
			
			String comment = screen + "|" + OS + "|" + version + "|" + internet;
			// This sign covers only the service key and device IP.
			String sign = Utils.md5(JMSDK.gameServiceKey + JMSDK.deviceIP);
			FormEncodingBuilder builder = new FormEncodingBuilder();
			builder.add("ip", JMSDK.deviceIP);
			builder.add("reference_id", JMSDK.referenceId);
			builder.add("comment", comment);
			builder.add("sign", sign);
			if(mUTMBase64 != null && !TextUtils.isEmpty(mUTMBase64))
			{
				builder.add("campaign", mUTMBase64);
			}
			RequestBody formBody = builder.build();
			Request request = new Request.Builder()
			.url(JMSDK.MIKI_REST_URL + "QuickPlay")
			.post(formBody)
			.build();
			Utils.getClient().newCall(request).enqueue(new Callback() {

				@Override
				public void onResponse(Response response) throws IOException {
					if (response.isSuccessful()) {
						try {
							String str = response.body().string();
							// The body is a JSON object wrapped in a JSON string: removing
							// backslashes turns "{\"account_id\":5}" inside quotes into
							// "{"account_id":5}" inside quotes, and the substring drops the outer
							// quotes.
							str = str.replace("\\", "");
							str = str.substring(1, str.length() - 1);
							JSONObject json = new JSONObject(str);
							// A missing field throws, the empty catch swallows it, and the
							// quick-play error toast follows.
							JMSDK.currentAccount.accountId = json.getInt("account_id");
							JMSDK.currentAccount.accountName = json.getString("account_name");
							JMSDK.currentAccount.accountPassword = json.getString("password");
							JMSDK.currentAccount.isQuickPlay = true;
							JMSDK.currentAccount.accountBalance = 0;
							JMSDK.currentAccount.isPhoneVerified = false;
							JMSDK.currentAccount.isEmailVerified = false;

							JMSDK.isLoggedIn = true;
							JMSDK.saveAccount();
							JMSDK.saveDeviceToken();
							progressDialog.dismiss();
							callback();
							return;
						} catch  (Exception e) {
						}
					}
					showToast("miki_sdk_quick_play_error");
				}

				@Override
				public void onFailure(Request request, IOException e) {
					showToast("miki_sdk_quick_play_error");
				}
			});
		}
	}

	/**
	 * Verifies the credentials already held in JMSDK.currentAccount with the same sign order as
	 * btnLoginClick, but leaves accountId and isQuickPlay as they were.
	 */
	public void btnQuickPlayClick(View v) {
		progressDialog.dismiss();
		progressDialog.show();
		
		String comment = screen + "|" + OS + "|" + version + "|" + internet;
		String sign = Utils.md5(
				JMSDK.currentAccount.getAccountName() + JMSDK.currentAccount.getAccountPassword() + JMSDK.gameServiceKey + JMSDK.deviceIP + JMSDK.gameServiceId + JMSDK.referenceId + comment);
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("account_name", JMSDK.currentAccount.getAccountName());
		builder.add("password", JMSDK.currentAccount.getAccountPassword());
		builder.add("ip", JMSDK.deviceIP);
		builder.add("service_id", JMSDK.gameServiceId);
		builder.add("client_id", JMSDK.referenceId);
		builder.add("comment", comment);
		builder.add("sign", sign);
		
		if(mUTMBase64 != null && !TextUtils.isEmpty(mUTMBase64))
		{
			builder.add("campaign", mUTMBase64);
		}
		RequestBody formBody = builder.build();
		Request request = new Request.Builder()
		.url(JMSDK.MIKI_REST_URL + "VerifyAccount")
		.post(formBody)
		.build();
		Utils.getClient().newCall(request).enqueue(new Callback() {

			@Override
			public void onResponse(Response response) throws IOException {
				if (response.isSuccessful()) {
					try {
						String str = response.body().string();
						str = str.replace("\"", "");
						int result = Integer.parseInt(str);
						if (result > 0) {
							Utils.getAccountInfo();
							Utils.hasPhoneVerified();

							JMSDK.isLoggedIn = true;
							JMSDK.saveAccount();
							JMSDK.saveDeviceToken();
							progressDialog.dismiss();
							callback();
						} else if (result == -49) {
							showToast("miki_sdk_login_account_blocked");
						} else if (result == -10 || result == -14 || result == -18) {
							showToast("miki_sdk_login_incorrect");
						} else {
							showToast("miki_sdk_login_error");
						}
						return;
					} catch (Exception e) {
					}
				}
				showToast("miki_sdk_login_error");
			}

			@Override
			public void onFailure(Request request, IOException e) {
				showToast("miki_sdk_login_error");
			}
		});
	}

	/**
	 * Nothing happens unless Play services are available. A disconnected client goes through
	 * resolveSignInError; a connected one is handled as in onConnected.
	 */
	public void btnGoogleClick(View v) {
		Log.i("btnGoogleClick", "start");
		if (checkGooglePlaySevices()) {
			if (mGoogleApiClient.isConnected() == false) {
				// If no resolvable result is stored yet, resolveSignInError does nothing, but the
				// flag lets a later onConnectionFailed start the resolution.
				mSignInClicked = true;
				resolveSignInError();
				Log.i("btnGoogleClick", "mGoogleApiClient.isConnecting()");
			} else {
				Log.i("btnGoogleClick", "mGoogleApiClient else");
				String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
				Log.i("btnGoogleClick", "mGoogleApiClient email");
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
				Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				String id = "0";
				loginSocial(email, id);
			}
		}
	}

	public void btnFacebookClick(View v) {
		Log.i("btnFacebookClickfacebookloginemail:", "start");
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// A missing or expired token starts a login whose result arrives in the callback
		// registered in onCreate; a valid token queries the profile directly.
		if (accessToken == null || accessToken.isExpired()) {
			Log.i("btnFacebookClickfacebookloginemail:", "vao else");
			List<String> mPermission  = Arrays.asList(new String[] {"public_profile", "user_friends", "email"});
			LoginManager.getInstance().logInWithReadPermissions(this, mPermission);
		}else {

			//MIKI LOGIN
			progressDialog.dismiss();
			progressDialog.show();

			// This path does not check the email permission; a missing email is handled by the
			// id-based address.
			GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject jsonData, GraphResponse response) {
					try {
						String userId = jsonData.optString("id");
						String email = jsonData.optString("email");
						if (email == null || TextUtils.isEmpty(email)) {
							email = userId + "@facebook.com";
							showToast("miki_sdk_login_facebook_have_not_email");
						}

						if ((userId != null) && (!TextUtils.isEmpty(userId))) {
							loginSocial(email, userId);
						} else {
							showToast("miki_sdk_login_error");
						}
						Log.d("btnFacebookClickfacebookloginuserId:", userId);
						Log.d("btnFacebookClickfacebookloginemail:", email);
					} catch (Exception e) {
						showToast("miki_sdk_login_error");
					}
				}
			});
			Bundle parameters = new Bundle();
			parameters.putString("fields", "id, email");
			request.setParameters(parameters);
			request.executeAsync();				
		}
		Log.i("btnFacebookClickfacebookloginemail:", "end");
	}

	public void btnForgotPasswordClick(View v) {
		Intent intent = new Intent(this, WebDialog.class);
		// Opens the recovery page from JMSDK.urlRecoveryPassword in WebDialog, started in a new
		// task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("page_url", JMSDK.urlRecoveryPassword);
		startActivity(intent);
	}

	public void showLanguagePopup(View v) {
		LayoutInflater inflated = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflated.inflate(R.layout.miki_sdk_layout_language_list, null);

		// The popup is measured up front because its size is needed to place it.
		layout.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		int popupWidth = layout.getMeasuredWidth();
		int popupHeight = layout.getMeasuredHeight();

		popupWindow = new PopupWindow(this);
		popupWindow.setHeight(popupHeight);
		popupWindow.setWidth(popupWidth);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setTouchable(true);
		popupWindow.setFocusable(true);
		// A background drawable is set so the outside-touchable popup closes when touched outside.
		BitmapDrawable background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.miki_sdk_bg_language_list));
		popupWindow.setBackgroundDrawable(background);
		popupWindow.setContentView(layout);

		int[] location = new int[2];
		v.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight());
		// Centres the popup over the anchor and puts its bottom edge at the anchor's vertical
		// centre; an anchor at x 100, width 60, y 900, height 40 with a 200 by 150 popup gives x
		// 30, y 770.
		int x = anchorRect.centerX() - (popupWidth / 2);
		int y = anchorRect.centerY() - popupHeight ;

		TextView langEn = (TextView) layout.findViewById(R.id.miki_sdk_language_en);
		TextView langVi = (TextView) layout.findViewById(R.id.miki_sdk_language_vi);
		langEn.setText(JMSDK.getString("miki_sdk_language_en"));
		langVi.setText(JMSDK.getString("miki_sdk_language_vi"));

		popupWindow.showAtLocation(v, Gravity.NO_GRAVITY, x, y);
	}

	public void switchToVietnamese(View v) {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		// The language changes only when it differs from the current one, which avoids a needless
		// restart.
		if (JMSDK.getCurrentLang().equalsIgnoreCase("vi_VN") == false) {
			changeLanguage("vi_VN");
		}
	}

	public void switchToEnglish(View v) {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		if (JMSDK.getCurrentLang().equalsIgnoreCase("en_US") == false) {
			changeLanguage("en_US");
		}
	}

	/*
	 * ------------------------------- ---[END] EVENT CALLBACK---[END]--- -------------------------------
	 */
	/*
	 * ------------------------------- ---[BEGIN] PRIVATE METHODS -------------------------------
	 */

	private void changeLanguage(String lang) {
		// Restarting with the same intent reloads every label in the new language and keeps the
		// continue_buying extra.
		JMSDK.updateLanguage(lang);
		finish();
		startActivity(getIntent());
	}

	private void updateView() {
		// View ids are looked up by name through Utils.getResId; only the flag for the current
		// language is shown, with Vietnamese for anything other than en_US.
		int id_miki_sdk_vietnam = Utils.getResId(getApplicationContext(), "miki_sdk_vietnam", "id");
		int id_miki_sdk_us = Utils.getResId(getApplicationContext(), "miki_sdk_us", "id");
		boolean isEn = JMSDK.getCurrentLang().equalsIgnoreCase("en_US");
		if (isEn) {
			findViewById(id_miki_sdk_vietnam).setVisibility(View.GONE);
			findViewById(id_miki_sdk_us).setVisibility(View.VISIBLE);
		} else {
			findViewById(id_miki_sdk_vietnam).setVisibility(View.VISIBLE);
			findViewById(id_miki_sdk_us).setVisibility(View.GONE);
		}

		int id_miki_sdk_language_vi = Utils.getResId(getApplicationContext(), "miki_sdk_language_vi", "id");
		int id_miki_sdk_language_en = Utils.getResId(getApplicationContext(), "miki_sdk_language_en", "id");
		TextView txtVi = (TextView) findViewById(id_miki_sdk_language_vi);
		TextView txtEn = (TextView) findViewById(id_miki_sdk_language_en);
		txtVi.setText(JMSDK.getString("miki_sdk_language_vi"));
		txtEn.setText(JMSDK.getString("miki_sdk_language_en"));
	}

	/*
	 * ------------------------------- ---[END] PRIVATE METHODS---[END]--- -------------------------------
	 */
	/*
	 * ------------------------------- ---[BEGIN] SOCIAL METHODS -------------------------------
	 */
	private void loginSocial(final String email, final String id) {		
		progressDialog.dismiss();
		progressDialog.show();

		// The lookup sign is Utils.md5 of email plus service key.
		String sign = Utils.md5(email + JMSDK.gameServiceKey);
		String comment = screen + "|" + OS + "|" + version + "|" + internet;
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("sign", sign);
		builder.add("email", email);
		builder.add("reference_id", JMSDK.referenceId);
		builder.add("comment", comment);
		
		if(mUTMBase64 != null && !TextUtils.isEmpty(mUTMBase64))
		{
			builder.add("campaign", mUTMBase64);
		}
		builder.add("id", id);
		RequestBody body = builder.build();
		Request request = new Request.Builder()
		.url(JMSDK.MIKI_REST_URL + "AccountByEmail")
		.post(body)
		.build();
		Utils.getClient().newCall(request).enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				showToast("miki_sdk_login_error");
				Log.d("LoginonResponse", "onFailure");
			}

			@Override
			public void onResponse(final Response response) throws IOException {
				if (!response.isSuccessful()) {
					showToast("miki_sdk_login_error");
					Log.d("LoginonResponse", "OK");
					return;
				}
				try {
					String str = response.body().string();
					// A body of exactly "\"[]\"" means no account has this email.
					if(!str.equals("\"[]\"")){
						Log.d("LoginonResponse", "email exists");
						// Drops the two leading and two trailing characters and then the
						// backslashes, so a quoted "[{\"account_id\":7}]" becomes
						// {"account_id":7}.
						str = str.substring(2, str.length()-2);
						str = str.replace("\\", "");
						JSONObject json = new JSONObject(str);
						JMSDK.currentAccount.accountId = json.getInt("account_id");
						JMSDK.currentAccount.accountName = json.getString("account_name");
						JMSDK.currentAccount.accountPassword = json.getString("password");
						JMSDK.currentAccount.isQuickPlay = false;

						Utils.getAccountInfo();
						Utils.hasPhoneVerified();
						JMSDK.isLoggedIn = true;
						JMSDK.saveAccount();
						JMSDK.saveDeviceToken();
						progressDialog.dismiss();
						callback();
						Log.d("LoginonResponse", "email exists end");
						return;
					} else {
						Log.d("LoginonResponse", "email not exists");
						String comment = screen + "|" + OS + "|" + version + "|" + internet;
						String sign = Utils.md5(JMSDK.deviceIP + comment + JMSDK.gameServiceKey + JMSDK.referenceId);
						FormEncodingBuilder builder = new FormEncodingBuilder();
						builder.add("email",email);
						builder.add("ip", JMSDK.deviceIP);
						builder.add("comment", comment);
						builder.add("reference_id", JMSDK.referenceId);
						// New social accounts are created with the "MK" prefix.
						builder.add("prefix", "MK");
						builder.add("sign", sign);
						
						if(mUTMBase64 != null && !TextUtils.isEmpty(mUTMBase64))
						{
							builder.add("campaign", mUTMBase64);
						}
						
						builder.add("id",id);
						RequestBody body = builder.build();

						Request request = new Request.Builder()
						.url(JMSDK.MIKI_REST_URL + "CreateAccount2s")
						.post(body)
						.build();
						// A blocking execute is used because this code already runs on OkHttp's
						// callback thread.
						Response response2 = Utils.getClient().newCall(request).execute();
						if (response2.isSuccessful()) {
							str = response2.body().string();
							str = str.replace("\"", "");
							int resultId = Integer.parseInt(str);
							// A positive result is the new account id; zero or a negative value
							// falls through to the error toast.
							if (resultId > 0) {
								Log.d("LoginonResponse", "email not exists result" + resultId);
								JMSDK.currentAccount.accountId = resultId;
								JMSDK.currentAccount.isQuickPlay = false;
								JMSDK.currentAccount.isEmailVerified = false;
								Utils.getAccountInfo();
								JMSDK.saveDeviceToken();
								JMSDK.isLoggedIn = true;
								// Fetch the newly created account by email
								sign = Utils.md5(email + JMSDK.gameServiceKey);
								// The follow-up lookup sends "client_id" instead of "reference_id"
								// and always adds campaign.
								body = new FormEncodingBuilder()
								.add("sign", sign)
								.add("email", email)
								.add("client_id", JMSDK.referenceId)
								.add("campaign", mUTMBase64)
								.add("id",id)
								.build();
								request = new Request.Builder()
								.url(JMSDK.MIKI_REST_URL + "AccountByEmail")
								.post(body)
								.build();
								Response response3 = Utils.getClient().newCall(request).execute();
								str = response3.body().string();
								// Same unwrapping as the first lookup; the returned name and
								// password replace the local ones before saving.
								str = str.substring(2, str.length()-2);
								str = str.replace("\\", "");
								JSONObject json = new JSONObject(str);
								JMSDK.currentAccount.accountId = json.getInt("account_id");
								JMSDK.currentAccount.accountName = json.getString("account_name");
								JMSDK.currentAccount.accountPassword = json.getString("password");
								JMSDK.saveAccount();
								progressDialog.dismiss();
								callback();
								return;
							}
						} else {
							// The unsuccessful body is closed, then control falls through to the
							// error toast.
							response2.body().close();
						}
					}
				} catch (Exception e) {
				}
				// Reached by every path that did not return, including exceptions swallowed by the
				// empty catch.
				showToast("miki_sdk_login_error");
				Log.d("LoginonResponse", "luon vao day");
			}
		});
	}

	/*
	 * ------------------------------- ---[END] SOCIAL METHODS---[END]--- -------------------------------
	 */
	/*
	 * ------------------------------- ---[BEGIN] GOOLE PLUS LOGIN -------------------------------
	 */
	private void resolveSignInError() {
		// Does nothing without a stored result that has a resolution. mIntentInProgress is set
		// before the intent starts, so failures during it are ignored until onActivityResult
		// clears the flag.
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				progressDialog.dismiss();
				mConnectionResult.startResolutionForResult(this, RC_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Attempt to connect to get an
				// updated ConnectionResult.
				mIntentInProgress = false;
				// When sending fails, reconnecting yields a fresh ConnectionResult through
				// onConnectionFailed.
				mGoogleApiClient.connect();
			}
		}
	}

	private boolean checkGooglePlaySevices() {
		// SUCCESS returns true; the four listed errors show Google's error dialog and return
		// false; any other code returns false silently.
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		switch (errorCode) {
		case ConnectionResult.SUCCESS:
			return true;
		case ConnectionResult.SERVICE_MISSING:
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
		case ConnectionResult.SERVICE_DISABLED:
		case ConnectionResult.SERVICE_INVALID:
			GooglePlayServicesUtil.getErrorDialog(errorCode, this, 0).show();
			break;
		}
		return false;
	}

	/*
	 * ------------------------------- --- [END] GOOLE PLUS LOGIN --- -------------------------------
	 */

	/*
	 * ------------------------------- ---[BEGIN] CALLBACKS---[BEGIN]--- -------------------------------
	 */

	private void showToast(final String key) {
		// Safe to call from OkHttp threads: the dialog is dismissed, then the toast text is looked
		// up by key and shown on the main looper.
		progressDialog.dismiss();
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Toast toast = Toast.makeText(LoginActivity.this, JMSDK.getString(key), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.BOTTOM, 0, 0);
				toast.show();
			}
		});
	}

	private void callback() {
		// The result is posted to the main looper, while finish() runs right away on the calling
		// thread. With continueBuying, both purchase account ids are set to the current account
		// before JMSDK.buyItem.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (continueBuying) { 
					JMSDK.fromAccountId = JMSDK.toAccountId = JMSDK.currentAccount.getAccountId();
					JMSDK.buyItem();
				} else if (JMSDK.loginCallback != null) {
					JMSDK.loginCallback.onLoginSuccess(JMSDK.currentAccount);
				}
			}
		});
		finish();
	}
	/*
	 * ------------------------------- ---[END] CALLBACKS---[END]--- -------------------------------
	 */
}
