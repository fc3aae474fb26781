/*
 * Tests three Unity plug-ins under Robolectric with the Unity activity set before each test: music
 * volume as a fraction of the stream maximum, MemeryStat's device facts, emulator guess and URL
 * opening, and WebViewActivity's page loading and Back handling. Device state is faked through
 * shadows and by setting Build's static fields with reflection.
 */
package unity.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import unity.plugins.AndroidAudioControoler.AndroidAudioController;
import unity.plugins.memerystat.MemeryStat;
import unity.plugins.webviewplugins.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    @Before
    public void startGame() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
    }

    @Test
    public void volumeIsAFractionOfTheMusicStreamMaximum() {
        AudioManager audio = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
        // Robolectric's music stream maximum is 15, and the expected values below follow from it.
        assertEquals(15, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        AndroidAudioController.AudioManager_SetVolume(0.5f);
        // 0.5 × 15 = 7.5 is stored as 7, so the fraction is truncated rather than rounded.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // GetVolume reports current over maximum, 7/15 ≈ 0.4667, not the 0.5 that was set.
        assertEquals(7f / 15f, AndroidAudioController.AudioManager_GetVolume(), 0.0001f);
    }

    @Test
    public void deviceFacts() throws Exception {
        ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 2147483648 and 6442450944 bytes divided by 1024 × 1024 give the 2048 and 6144 checked
        // below.
        info.availMem = 2147483648L;
        info.totalMem = 6442450944L;
        shadowOf(am).setMemoryInfo(info);
        assertEquals(2048.0, MemeryStat.DeviceFreeMemory(), 0.0);
        assertEquals(6144.0, MemeryStat.DeviceTotalMemory(), 0.0);
        assertNull(MemeryStat.GetOpenglExtension());
        // Matches the SDK level this test runs at.
        assertEquals(35, MemeryStat.GetSystemVersion());
        assertEquals(Build.BOOTLOADER, MemeryStat.GetBootLoader());
        assertEquals(Build.HARDWARE, MemeryStat.GetHardWare());
        assertEquals("1.0", MemeryStat.GetAppVersion());
        // The fixed address recent Android versions return to apps instead of the real one.
        assertEquals("02:00:00:00:00:00", MemeryStat.GetMacAddress());
        setImei("356938035643809");
        assertEquals("356938035643809", MemeryStat.GetIMEI());
    }

    @Test
    public void emulatorByZeroImeiOrUnknownBuild() {
        setImei("000000000000000");
        // An all-zero device id alone makes the device count as an emulator.
        assertTrue(MemeryStat.isEmulator());
        setImei("356938035643809");
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel 8");
        // With a real-looking model and hardware, an "unknown" bootloader is enough to count as an
        // emulator; the next check changes only the bootloader and gets false.
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "unknown");
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "shiba");
        assertTrue(MemeryStat.isEmulator());
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "ripcurrent-14.0");
        assertFalse(MemeryStat.isEmulator());
    }

    @Test
    public void refusedDeviceIdGivesTheAndroidIdAndLeavesTheBuildChecks() {
        setImei("356938035643809");
        Settings.Secure.putString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Without the phone-state permission the device id is refused, so GetIMEI falls back to
        // the ANDROID_ID set above.
        shadowOf((TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertEquals("9774d56d682e549c", MemeryStat.GetIMEI());
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "Pixel 8");
        ReflectionHelpers.setStaticField(Build.class, "BOOTLOADER", "ripcurrent-14.0");
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", "shiba");
        // With the device id refused, the emulator guess still rests on the Build fields, and
        // these look real.
        assertFalse(MemeryStat.isEmulator());
    }

    @Test
    public void openUrlStartsAViewIntentOnTheUiThread() throws Exception {
        MemeryStat.OpenURL("http://127.0.0.1/page/home");
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/page/home"), intent.getData());
        // From here on, startActivity throws when nothing can handle the intent.
        shadowOf(UnityPlayer.currentActivity.getApplication()).checkActivities(true);
        // Called from another thread, as the game's thread would call it, with a scheme nothing
        // handles. Passing without a crash and with no started activity shows the failure is
        // handled inside OpenURL.
        Thread game = new Thread(() -> MemeryStat.OpenURL("jm06://nothing-opens-this"));
        game.start();
        game.join();
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(UnityPlayer.currentActivity).getNextStartedActivity());
    }

    @Test
    public void webViewShowsThePageAndBackWalksItsHistory() {
        WebViewActivity.OpenURL("http://127.0.0.1/page/news");
        Intent intent = shadowOf(UnityPlayer.currentActivity).getNextStartedActivity();
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity page = controller.get();
        // The activity's mWebView field is read directly to check which URL was loaded.
        assertEquals("http://127.0.0.1/page/news", shadowOf(page.mWebView).getLastLoadedUrl());
        shadowOf(page.mWebView).setCanGoBack(true);
        // With history, Back goes back one page, reports the key as handled, and keeps the
        // activity open.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(page.mWebView).getGoBackInvocations());
        assertFalse(page.isFinishing());
        shadowOf(page.mWebView).setCanGoBack(false);
        // Without history, Back finishes the activity.
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(page.isFinishing());
    }

    private static void setImei(String imei) {
        TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId(imei);
    }
}
