/*
 * Acts as a runnable script rather than a check, and asserts nothing. It starts a local SdkServer,
 * sets the Unity activity, calls each plug-in's static entry points in the order a game would, and
 * prints what comes back, including every message collected in UnityPlayer.sentMessages.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brarafen.pushservice.PushService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sdkserver.SdkServer;
import unity.plugins.AndroidAudioControoler.AndroidAudioController;
import unity.plugins.memerystat.MemeryStat;
import unity.plugins.webviewplugins.WebViewActivity;
import vn.selmefen.jm06.PlatformSDKSelmeFen;

/**
 * Plays Unity's part: sets the game activity, calls each plug-in's entry points as the game's
 * scripts do, and prints what they return and every message sent back to Unity. Run it with the
 * README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        // Pages opened below point at this local server's url().
        SdkServer server = new SdkServer(18906, "jm06-service-key");
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();

        AndroidAudioController.AudioManager_SetVolume(0.5f);
        // Prints the volume read back after setting half volume, which rounding to whole steps can
        // make differ from 0.5.
        print("AudioManager_GetVolume", AndroidAudioController.AudioManager_GetVolume());
        print("DeviceFreeMemory", MemeryStat.DeviceFreeMemory());
        print("DeviceTotalMemory", MemeryStat.DeviceTotalMemory());
        print("GetOpenglExtension", MemeryStat.GetOpenglExtension());
        print("GetSystemVersion", MemeryStat.GetSystemVersion());
        print("GetBootLoader", MemeryStat.GetBootLoader());
        print("GetHardWare", MemeryStat.GetHardWare());
        print("GetIMEI", MemeryStat.GetIMEI());
        print("GetMacAddress", MemeryStat.GetMacAddress());
        print("GetAppVersion", MemeryStat.GetAppVersion());
        print("isEmulator", MemeryStat.isEmulator());
        MemeryStat.OpenURL(server.url() + "page/home");
        // OpenURL starts its activity through the UI thread, so the looper must run before the
        // started intent can be read.
        idle();
        print("OpenURL started", shadowOf(UnityPlayer.currentActivity).getNextStartedActivity());
        WebViewActivity.OpenURL(server.url() + "page/support");
        // Read without idling, because this OpenURL starts the activity directly.
        print("WebViewActivity.OpenURL started", shadowOf(UnityPlayer.currentActivity).getNextStartedActivity());

        Calendar at = Calendar.getInstance();
        at.add(Calendar.HOUR_OF_DAY, 1);
        PushService.PushNotificationBegin();
        // Year, month and day of 0 with interval 1 make a daily entry an hour from now.
        PushService.AddPushNotification("Daily gift", 0, 0, 0, at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE), 0, 1);
        PushService.PushNotificationEnd();
        print("PushNotificationEnd started", shadowOf(UnityPlayer.currentActivity).getNextStartedService());
        PushService.ServiceStop();
        print("ServiceStop stopped", shadowOf(UnityPlayer.currentActivity).getNextStoppedService());
        // ServiceStart undoes the stop above before the second push package is used.
        PushService.ServiceStart();
        com.brarafen.pushservicekor.PushService.PushNotificationBegin();
        com.brarafen.pushservicekor.PushService.AddPushNotification("매일 선물", 0, 0, 0, 20, 0, 0, 1);
        com.brarafen.pushservicekor.PushService.PushNotificationEnd();
        print("kor PushNotificationEnd started", shadowOf(UnityPlayer.currentActivity).getNextStartedService());

        PlatformSDKSelmeFen.InitSDK();
        // Gives InitSDK's work time to run and post back to the main thread before Login.
        idle();
        PlatformSDKSelmeFen.Login();
        print("Login opened", shadowOf(UnityPlayer.currentActivity).getNextStartedActivity());
        // Pay takes its order as a JSON string with ProductName, Amount and strOrderID.
        PlatformSDKSelmeFen.Pay("{\"ProductName\":\"gem_10\",\"Amount\":\"100\",\"strOrderID\":\"order-1\"}");
        PlatformSDKSelmeFen.PlayGame("1");
        PlatformSDKSelmeFen.Pause();
        PlatformSDKSelmeFen.Resume();
        PlatformSDKSelmeFen.Logout("");
        PlatformSDKSelmeFen.ExitSDK("");
        idle();
        // Messages the plug-ins sent to Unity are collected by the test UnityPlayer and printed at
        // the end.
        for (String message : UnityPlayer.sentMessages) {
            System.out.println("UnitySendMessage: " + message);
        }
        // Stops the local server started at the beginning.
        server.stop();
    }

    private static void idle() throws InterruptedException {
        // 50 rounds of idling and a 20 ms sleep allow about one second for background threads to
        // finish and post back to the main looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void print(String name, Object value) {
        System.out.println(name + ": " + value);
    }
}
