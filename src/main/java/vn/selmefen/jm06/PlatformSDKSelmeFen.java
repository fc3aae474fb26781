/*
 * Bridges Unity game calls to the JM SDK and reports each outcome back through Unity3DCallback as
 * a code plus text. Every entry point uses UnityPlayer.currentActivity, so the Unity activity must
 * exist before any call. Init, exit and logout report success (0) right after the SDK call. Login
 * and pay report later from SDK callbacks, sending -1 when the login view is closed or a payment
 * fails.
 */
package vn.selmefen.jm06;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

import vn.com.jm.sdk.Account;
import vn.com.jm.sdk.JMSDK;
import vn.com.jm.sdk.LoginCallback;
import vn.com.jm.sdk.PaymentCallback;

public class PlatformSDKSelmeFen
{
	public static String FacebookID = "YOUR_FACEBOOK_APP_ID";
	public static String ServerID = "1";
	public static String m_strPayParamData = null;
    public static final String PLAYER_INFO = "player_info";
	// debug
	private static final String TAG = "Unity";

	public static void InitSDK()
	{
		JMSDK.initSdk(UnityPlayer.currentActivity);
		Unity3DCallback.doInitSDKResultCallback(0, "");
	}

	public static void Login()
	{
		LoginCallback callback = new LoginCallback() {

			// Builds text such as "LoginUid: 123, StrSessionID: name" from
			// JMSDK.getCurrentAccount(), not from the accountInfo argument.
			public void onLoginSuccess(Account accountInfo) {
				String _strText = "";
				_strText += "LoginUid: ";
				_strText += JMSDK.getCurrentAccount().getAccountId();
				_strText += ", StrSessionID: ";
				_strText += JMSDK.getCurrentAccount().getAccountName();
				Unity3DCallback.doLoginResultCallback(0, _strText);
			}

			@Override
			public void onCloseLoginView() {
				Unity3DCallback.doLoginResultCallback(-1, "");
			}

		};
		// When the player is already signed in, success fires at once and the login view is never
		// shown.
		if (!JMSDK.isLoggedIn()) {
			JMSDK.showLoginView(UnityPlayer.currentActivity, callback);
		} else {
			callback.onLoginSuccess(JMSDK.getCurrentAccount());
		}
	}

	public static void ExitSDK(String data)
	{
		Unity3DCallback.doExitSDKResultCallback(0, "");
	}

	public static void Pause()
	{
		JMSDK.onPause(UnityPlayer.currentActivity);
	}

	public static void Resume()
	{
		JMSDK.onResume(UnityPlayer.currentActivity);
	}

	public static void Logout(String data)
	{
		JMSDK.logout(UnityPlayer.currentActivity);
		Unity3DCallback.doLogoutResultCallback(0, "");
	}

	public static void PlayGame(final String serverId)
	{
		// Even with a zero delay, playGame is queued on the main thread, so it runs after the
		// current main-thread task rather than inside this call.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				JMSDK.playGame(serverId);
			}
		}, 0);
	}

	public static void Pay(String data)
	{
		m_strPayParamData = data;

		try
		{
			// A missing key or a non-numeric Amount throws and lands in the catch below, and Unity
			// then gets no Pay callback.
			JSONObject jsonRes = new JSONObject(m_strPayParamData);
			String _strProductName = jsonRes.getString("ProductName"); 
			String _strAmount = jsonRes.getString("Amount"); 
			final String OrderID = jsonRes.getString("strOrderID");

			float amount = Float.parseFloat(_strAmount);

			Account account = JMSDK.getCurrentAccount();
			Log.e("amount",_strProductName);
			Log.e("_strAmount",_strAmount);
			Log.e("OrderID",OrderID);
			// signed out, the SDK opens its login screen and buys for the account that signs in
			int accountId = account != null ? account.getAccountId() : 0;
			// The float is truncated to an int, so an Amount of "9.99" is sent as 9.
			JMSDK.buyItem(UnityPlayer.currentActivity, accountId, accountId, _strProductName, (int) amount, OrderID, new PaymentCallback() {

				@Override
				public void onPaymentSuccess() {
					SharedPreferences settings = UnityPlayer.currentActivity.getApplicationContext()
							.getSharedPreferences(PLAYER_INFO, Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// A missing counter reads as 0, so the first success stores 1, and commit
					// writes it before the Unity callback is sent.
					int number = settings.getInt("extra_times", 0);
					number++;
					editor.putInt("extra_times", number);
					editor.commit();
					Unity3DCallback.doPayResultCallback(0, "Payment success! You get 02 extra minutes.");
				}

				@Override
				public void onPaymentError(String errorMessage) {
					Unity3DCallback.doPayResultCallback(-1, errorMessage);
					Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), errorMessage,
							Toast.LENGTH_LONG).show();
				}
			});

		}
		catch (Exception ex) 
		{
			Log.d(TAG, "Pay Exception" + ex.toString());
		}
	}
}
