/*
 * Turns SDK results into one JSON message and hands it to Unity's "OnPlatformSDKCallback" method
 * on the "MainUpdate" object. Each do...Callback method only picks the callbackType.
 */
package vn.selmefen.jm06;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class Unity3DCallback
{
	public static final String CALLBACKTYPE_InitSDK = "InitSDK";
	public static final String CALLBACKTYPE_ExitSDK = "ExitSDK";
	public static final String CALLBACKTYPE_Login = "Login";
	public static final String CALLBACKTYPE_Logout = "Logout";
	public static final String CALLBACKTYPE_Pay = "Pay";
	// debug
	private static final String TAG = "Unity";

	public static void unity3dSendMessage(String msg)
	{
		UnityPlayer.UnitySendMessage("MainUpdate", "OnPlatformSDKCallback", msg);
	}

	public static void callback(String callbackType, int code, String data)
	{
		try
		{
			// The code is sent as a string, and data is wrapped in braces and then quoted, so
			// ("Login", 0, "LoginUid: 5") gives
			// {"callbackType":"Login","code":"0","data":"{LoginUid: 5}"}.
			String _strText = String.format("{\"callbackType\":\"%s\",\"code\":\"%d\",\"data\":%s}",
				callbackType,
				code,
				JSONObject.quote("{" + data + "}"));

			unity3dSendMessage(_strText);
		}
		catch (Throwable e)
		{
			// Any failure is logged and swallowed, so Unity then gets no message for this result.
			e.printStackTrace();
			Log.e(TAG, e.getMessage(), e);
		}
	}

	public static void doInitSDKResultCallback( int code, String msg )
	{
		callback(CALLBACKTYPE_InitSDK, code, msg);
	}

	public static void doExitSDKResultCallback( int code, String msg )
	{
		callback(CALLBACKTYPE_ExitSDK, code, msg);
	}

	public static void doLoginResultCallback( int code, String msg )
	{
		callback(CALLBACKTYPE_Login, code, msg);
	}

	public static void doLogoutResultCallback( int code, String msg )
	{
		callback(CALLBACKTYPE_Logout, code, msg);
	}

	public static void doPayResultCallback( int code, String msg )
	{
		callback(CALLBACKTYPE_Pay, code, msg);
	}
}
