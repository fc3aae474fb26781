/*
 * Turns each incoming push message into a system notification. onMessageReceived wakes the screen
 * with a wake lock, then passes the message bundle to generateNotification. That method titles the
 * notification with the app's label, shows the bundle's miki_message text and opens the app's
 * launch activity when tapped.
 */
package vn.com.jm.sdk;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Random;

public class GcmListener extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP lights the screen on acquire and ON_AFTER_RELEASE keeps it lit
        // briefly after release, so the screen still wakes although the lock is released at once.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "MiKiWakeLock");
        // Acquire WakeLock
        wakeLock.acquire();

        // Release WakeLock
        wakeLock.release();

        generateNotification(data);
    }

    private void generateNotification(Bundle pushData){
        // Any failure, such as a missing launch intent, drops the notification and is logged.
        try {
            // Null when the push carries no miki_message key.
            String message = pushData.getString("miki_message");
            NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);

            ApplicationInfo app = this.getApplicationInfo();
            String appName = this.getPackageManager().getApplicationLabel(app).toString();

            Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            // CLEAR_TOP with SINGLE_TOP brings a running launch activity to the front instead of
            // stacking a new copy.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);

            Notification notification = new NotificationCompat.Builder(this)
                    .setContentTitle(appName)
                    .setSmallIcon(app.icon)
                    .setContentText(message)
                    .setTicker(message)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(contentIntent).build();

            // Hide the notification after its selected
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            // A random ID gives each push its own notification instead of replacing the previous
            // one, unless two IDs happen to match.
            notificationManager.notify(new Random().nextInt(), notification);
        }   catch (Exception ex) {
            Log.e("GcmListener", "The push message could not be shown", ex);
        }
    }

}
