/*
 * Runs the same scenarios against both PushService classes through a parameterized Robolectric
 * runner. Each test plays Unity's part by calling the service's static methods through reflection:
 * PushNotificationBegin, one AddPushNotification per entry, then PushNotificationEnd, which starts
 * the service. It then checks the outcome through Robolectric shadows: scheduled AlarmManager
 * alarms, posted notifications and services started or stopped. startGame fixes the two reference
 * times; letUnityStartItAgain undoes a ServiceStop so static state does not carry over between
 * tests.
 */
package com.brarafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Both push packages hold the same job; each runs through these tests. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PushServiceTest {
    /**
     * Naming each run by its parameter shows which service class failed.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> packages() {
        return Arrays.asList(new Object[][] {
                {com.brarafen.pushservice.PushService.class}, {com.brarafen.pushservicekor.PushService.class}});
    }

    private final Class<? extends Service> service;
    private AlarmManager alarms;
    private Calendar anHourAgo;
    private Calendar inAnHour;

    public PushServiceTest(Class<? extends Service> service) {
        this.service = service;
    }

    @Before
    public void startGame() {
        // The plug-in reaches Android through this static activity;
        // serviceStopLeavesNoAlarmAndNoRestart reads the stop request from its shadow.
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        inAnHour = Calendar.getInstance();
        inAnHour.add(Calendar.HOUR_OF_DAY, 1);
        // Entries are added with second 0, so the reference times are cut to whole minutes.
        // Milliseconds still differ, which is why the assertions compare trigger times divided by
        // 1000.
        inAnHour.set(Calendar.SECOND, 0);
        anHourAgo = Calendar.getInstance();
        anHourAgo.add(Calendar.HOUR_OF_DAY, -1);
        anHourAgo.set(Calendar.SECOND, 0);
    }

    @After
    public void letUnityStartItAgain() {
        // Runs after every test, because the entry points are static and a ServiceStop would
        // otherwise carry into the next test.
        call("ServiceStart");
    }

    @Test
    public void savedScheduleSetsOneAlarmPerEntryAhead() {
        ServiceController<? extends Service> controller = schedule();
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Three entries give only two alarms: the past one-shot is dropped. The one-shot fires in
        // an hour, and the daily entry, whose time passed an hour ago, moves to the same time
        // tomorrow.
        assertEquals(2, scheduled.size());
        assertEquals(inAnHour.getTimeInMillis() / 1000, scheduled.get(0).getTriggerAtMs() / 1000);
        assertEquals(tomorrow(anHourAgo) / 1000, scheduled.get(1).getTriggerAtMs() / 1000);
        controller.destroy();
    }

    @Test
    public void firedAlarmPostsTheNotificationAndRearmsADailyEntry() {
        ServiceController<? extends Service> controller = schedule();
        // Index 1 is the daily entry's alarm.
        ScheduledAlarm alarm = shadowOf(alarms).getScheduledAlarms().get(1);
        // Round-tripping the intent through a Parcel checks that its extras survive the way the
        // system delivers them.
        Intent fired = throughBinder(shadowOf(alarm.operation).getSavedIntent());
        // A delivered alarm is no longer scheduled, so it is cancelled by hand, leaving only the
        // one-shot alarm.
        alarms.cancel(alarm.operation);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Delivers the fired intent as the second start, with start id 2.
        controller.withIntent(fired).startCommand(0, 2);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The embedded quotes must reach the notification unchanged.
        assertEquals("Daily gift \"quoted\"", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The expected title is read by reflection from the service's static NOTIF_TITLE field.
        assertEquals(ReflectionHelpers.getStaticField(service, "NOTIF_TITLE"),
                posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Tapping the notification must open the Unity activity.
        assertEquals(UnityPlayerNativeActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        List<ScheduledAlarm> rearmed = shadowOf(alarms).getScheduledAlarms();
        // Firing the daily alarm arms it again one day after its time, restoring two alarms.
        assertEquals(2, rearmed.size());
        assertEquals(tomorrow(anHourAgo) / 1000, rearmed.get(1).getTriggerAtMs() / 1000);
        controller.destroy();
    }

    @Test
    public void eachAlarmCarriesItsOwnEntryAndPostsItsOwnText() {
        // Start id 1 delivers the service's own first start intent.
        ServiceController<? extends Service> controller = schedule().startCommand(0, 1);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        Intent first = shadowOf(scheduled.get(0).operation).getSavedIntent();
        Intent second = shadowOf(scheduled.get(1).operation).getSavedIntent();
        // The one-shot and the daily entry carry ids 0 and 1 and their own texts.
        assertEquals(Arrays.asList(0, "Event", 1, "Daily gift \"quoted\""), Arrays.asList(first.getIntExtra("id", -1),
                first.getStringExtra("text"), second.getIntExtra("id", -1), second.getStringExtra("text")));
        alarms.cancel(scheduled.get(0).operation);
        // Firing the first alarm posts "Event", which shows the two PendingIntents keep separate
        // extras.
        controller.withIntent(throughBinder(first)).startCommand(0, 2);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Event", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        controller.destroy();
    }

    @Test
    public void newBatchWhileRunningReplacesTheAlarmsAndTheirTexts() {
        ServiceController<? extends Service> controller = schedule();
        // A one-entry batch arriving while the service runs must leave exactly one alarm with the
        // new text, with both earlier alarms gone.
        controller.withIntent(newBatch("Event moved")).startCommand(0, 2);
        List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        assertEquals("Event moved", shadowOf(scheduled.get(0).operation).getSavedIntent().getStringExtra("text"));
        controller.destroy();
    }

    @Test
    public void newProcessCancelsTheAlarmsOfEntriesNoLongerListed() {
        schedule();
        // The process dies without onDestroy; a new one has no PendingIntents in memory.
        ReflectionHelpers.setStaticField(service, "m_vCurrentActivePending", null);
        Robolectric.buildService(service, newBatch("Event moved")).create();
        // Only the newly listed entry may remain scheduled.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void serviceStopLeavesNoAlarmAndNoRestart() {
        ServiceController<? extends Service> controller = schedule();
        call("ServiceStop");
        // ServiceStop asks to stop the service class through the Unity activity.
        assertEquals(service.getName(), shadowOf(UnityPlayer.currentActivity).getNextStoppedService().getComponent().getClassName());
        controller.destroy();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // After destroy, nothing may be started again.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void bootStartsTheServiceWhichRearmsFromTheSavedFile() {
        // Schedules, destroys and stops the service, confirming no alarms remain before the boot
        // broadcast.
        schedule().destroy();
        call("ServiceStop");
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        // Undoes the stop so the boot broadcast can start the service.
        call("ServiceStart");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the boot receiver run.
        ShadowLooper.idleMainLooper();
        Intent started;
        // Skips any other services started along the way; if the push service never appears, the
        // loop ends in a NullPointerException and the test fails.
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(service.getName()));
        Robolectric.buildService(service, started).create();
        // The new instance rebuilds both alarms from what the earlier schedule saved.
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
    }

    /**
     * Unity's calls: a one-shot entry an hour ahead, a daily entry whose time passed an hour ago
     * and a one-shot entry already past; then the service that they start.
     */
    private ServiceController<? extends Service> schedule() {
        call("PushNotificationBegin");
        // Calendar months start at 0 and the entry point takes 1-based months, hence the + 1.
        add("Event", inAnHour.get(Calendar.YEAR), inAnHour.get(Calendar.MONTH) + 1, inAnHour.get(Calendar.DAY_OF_MONTH),
                inAnHour.get(Calendar.HOUR_OF_DAY), inAnHour.get(Calendar.MINUTE), 0, 0);
        // Year, month and day of 0 with interval 1 make a daily entry at this hour and minute.
        add("Daily gift \"quoted\"", 0, 0, 0, anHourAgo.get(Calendar.HOUR_OF_DAY), anHourAgo.get(Calendar.MINUTE), 0, 1);
        // A one-shot entry already in the past, which must not produce an alarm.
        add("Past event", 2020, 5, 1, 10, 0, 0, 0);
        call("PushNotificationEnd");
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(service, start).create();
    }

    /** Unity sends a list of one entry, an hour ahead, and the start intent that it makes. */
    private Intent newBatch(String text) {
        call("PushNotificationBegin");
        add(text, inAnHour.get(Calendar.YEAR), inAnHour.get(Calendar.MONTH) + 1, inAnHour.get(Calendar.DAY_OF_MONTH),
                inAnHour.get(Calendar.HOUR_OF_DAY), inAnHour.get(Calendar.MINUTE), 0, 0);
        call("PushNotificationEnd");
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private static long tomorrow(Calendar time) {
        // Works on a clone so the shared field keeps its value.
        Calendar next = (Calendar) time.clone();
        next.add(Calendar.DAY_OF_MONTH, 1);
        return next.getTimeInMillis();
    }

    private void call(String method) {
        ReflectionHelpers.callStaticMethod(service, method);
    }

    private void add(String text, int year, int month, int day, int hour, int minute, int second, int interval) {
        // ClassParameter states the exact primitive types, so reflection finds the method taking
        // ints.
        ReflectionHelpers.callStaticMethod(service, "AddPushNotification",
                ClassParameter.from(String.class, text), ClassParameter.from(int.class, year),
                ClassParameter.from(int.class, month), ClassParameter.from(int.class, day),
                ClassParameter.from(int.class, hour), ClassParameter.from(int.class, minute),
                ClassParameter.from(int.class, second), ClassParameter.from(int.class, interval));
    }

    /** An intent as the system hands it back: written to a parcel and read again. */
    private static Intent throughBinder(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The position must be rewound to the start before the intent can be read back.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Returns the parcel to the pool once the copy has been read.
        parcel.recycle();
        return copy;
    }
}
