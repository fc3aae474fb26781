/*
 * Static helpers that a Unity game calls to read device facts through the current activity: memory
 * in mebibytes, OpenGL extensions, SDK level, bootloader and hardware names, a device ID, the
 * Wi-Fi MAC address and the app's version name. isEmulator combines the phone ID with build fields
 * to guess whether the game runs in an emulator. OpenURL hands a URL, on the UI thread, to
 * whichever app handles it. Debug output goes to the "Unity" log tag whenever this package's
 * BuildConfig.DEBUG is set.
 */
package unity.plugins.memerystat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.opengl.GLES20;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MemeryStat {
	// 剩余内存
	@SuppressLint("NewApi") public static double DeviceFreeMemory() {
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity
				.getSystemService(Context.ACTIVITY_SERVICE);
		
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		long freeSize = mi.availMem;
		// availMem is in bytes, so two divisions by 1024 give mebibytes, e.g. 2147483648 bytes
		// returns 2048.0.
		return freeSize/1024.0/1024.0;
	}

	// 总内存
	public static double DeviceTotalMemory() {
		// Stays 0 if any step below throws, so a failure returns 0.0 instead of propagating.
		long totalSize = 0;
		try {
			ActivityManager am = (ActivityManager) UnityPlayer.currentActivity
					.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			// MemoryInfo.totalMem is the device's memory that the kernel can reach, in bytes.
			totalSize  = mi.totalMem;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return totalSize/1024.0/1024.0;
	}

	// 获取GPU扩展信息
	public static String GetOpenglExtension() {
		// Needs a current OpenGL ES context on the calling thread.
		return GLES20.glGetString(GLES20.GL_EXTENSIONS);
	}

	// 获取系统版本号
	public static int GetSystemVersion() {
		return Build.VERSION.SDK_INT;
	}

	// 获取设备的BootLoader版本号
	public static String GetBootLoader() {
		return Build.BOOTLOADER;
	}

	public static String GetHardWare() {
		return Build.HARDWARE;
	}

	public static String GetIMEI() {
		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		try {
			// getDeviceId also throws SecurityException when the phone-state permission is
			// missing, which takes the same fallback.
			return tm.getDeviceId();
		} catch (SecurityException e) {
			// Android 10 and later refuse the device ID to ordinary apps; the Android ID stands in.
			return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
	}

	public static String GetMacAddress() {
		// Returned empty when the Wi-Fi service or its connection info is null.
		String _strMac = "";
		WifiManager wifi = (WifiManager) UnityPlayer.currentActivity
				.getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo info = wifi.getConnectionInfo();
			if (info != null) {
				_strMac = info.getMacAddress();
			}
		}
		return _strMac;
	}

	// 返回版本号
	public static String GetAppVersion() {
		// Returned empty if the package manager cannot find this app's own package.
		String versionName = "";
		try {
			Activity a = UnityPlayer.currentActivity;
			if (BuildConfig.DEBUG) {
				Log.d("Unity",
						String.format("PackName %s\n", a.getPackageName()));
			}

			PackageInfo packageInfo = a.getPackageManager().getPackageInfo(
					a.getPackageName(), 0);
			if (BuildConfig.DEBUG) {
				Log.d("Unity", String.format(
						"versionName %s\n versionCode %s\n info %s\n",
						packageInfo.versionName, packageInfo.versionCode,
						packageInfo.toString()));
			}
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			if (BuildConfig.DEBUG) {
				Log.d("Unity", "Coult not get package name: " + e.toString());
			}

		}
		return versionName;
	}

	public static boolean isEmulator() {
		TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Stays null when the ID is refused, which is why the check below tests for null before
		// comparing.
		String imei = null;
		try {
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
			// Android 10 and later refuse the device ID to ordinary apps; the build fields decide.
		}
		if (BuildConfig.DEBUG) {
			Log.d("Unity", "IMEI: " + imei);
		}

		if ((imei != null && imei.equals("000000000000000"))
				|| Build.MODEL.equals("sdk")
				|| Build.MODEL.equals("google_sdk")) {
			return true;
		}

		String bootLoader = Build.BOOTLOADER;
		String hardWare = Build.HARDWARE;

		if (BuildConfig.DEBUG) {
			Log.d("Unity", "BootLoader: " + bootLoader);
			Log.d("Unity", "HardWare: " + hardWare);
		}

		// Build fields hold "unknown" when the system does not set them, and this check treats
		// that as an emulator.
		if (bootLoader.equals("unknown") || hardWare.equals("unknown")) {
			return true;
		}

		return false;
	}

	public static void OpenURL(final String strURL) {
		// Each runnable opens its own call's URL, even when a second call comes before it runs.
		try {
							// The outer catch only covers posting the runnable; errors while it
							// later runs on the UI thread are not caught there, apart from the
							// ActivityNotFoundException handled inside.
							UnityPlayer.currentActivity
									.runOnUiThread(new Runnable() {
										public void run() {
											Log.d("Unity", "ExitSDK calling...");

											Uri url = Uri.parse(strURL);
											Intent intent = new Intent(
													Intent.ACTION_VIEW, url);
											try {
												UnityPlayer.currentActivity
														.startActivity(intent);
											} catch (ActivityNotFoundException e) {
												// No installed app opens this URL's scheme.
												Log.e("Unity", e.getMessage(), e);
											}
										}
									});

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("Unity", e.getMessage(), e);
		}
	}
}
