/*
 * Calls MainActivity's three method channels through its engine's messenger, as the Dart side
 * does. Each test checks the reply and what Android received: alarms in the shadow AlarmManager,
 * stored wird tasks, started or stopped services and settings screens. call packs alternating keys
 * and values into a Map and returns whatever the Result got during send. A fresh activity is built
 * before every test, so its handlers are registered on a new engine each time.
 */
package com.example.prayer_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

/** Jobs 1 to 13: MainActivity's three channels, called the way the Dart side calls them. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * A marker that no success value, null included, can equal, so notImplemented can be told
     * apart from success(null).
     */
    static final Object NOT_IMPLEMENTED = new Object();

    MainActivity activity;
    ShadowAlarmManager alarms;

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /** Sends one call to a channel and answers what its Result got. */
    static Object call(MainActivity activity, String channel, String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments must come in pairs with String keys. An odd count throws
        // ArrayIndexOutOfBoundsException. For example, "timestamp", at becomes {"timestamp": at}.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        // A one-element array, because the anonymous Result cannot assign a local variable.
        Object[] answer = new Object[1];
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override public void success(Object result) { answer[0] = result; }
            @Override public void notImplemented() { answer[0] = NOT_IMPLEMENTED; }
        });
        // Logs each call and its answer to standard output, naming notImplemented instead of
        // printing the marker.
        System.out.println(channel + " " + method + " -> " + (answer[0] == NOT_IMPLEMENTED ? "notImplemented" : answer[0]));
        // Null if the handler did not answer before send returned.
        return answer[0];
    }

    Object scheduler(String method, Object... args) { return call(activity, MainActivity.SCHEDULER_CHANNEL, method, args); }

    Object permissions(String method, Object... args) { return call(activity, MainActivity.PERMISSIONS_CHANNEL, method, args); }

    Object wird(String method, Object... args) { return call(activity, MainActivity.WIRD_CHANNEL, method, args); }

    /**
     * Request codes of the scheduled alarms, in the order the shadow holds them.
     */
    static List<Integer> alarmCodes(ShadowAlarmManager alarms) {
        List<Integer> codes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) codes.add(shadowOf(alarm.operation).getRequestCode());
        return codes;
    }

    /**
     * Each call takes the next started activity off the queue, so consecutive calls read intents
     * in launch order.
     */
    Intent started() { return shadowOf(activity).getNextStartedActivity(); }

    @Test
    public void batchSchedulesFutureTimesUnderTheirCodesAndCancelsPastOnes() {
        long now = System.currentTimeMillis();
        // Two future times with codes 7 and 8 are scheduled as alarm clocks under those codes.
        // Each trigger time equals its timestamp.
        assertEquals(true, scheduler("scheduleBatchPrayerTimes", "timestamps", Arrays.asList(now + 3_600_000L, now + 7_200_000L),
                "sound", "adhan_mecca.mp3", "names", Arrays.asList("Fajr", "Dhuhr"), "requestCodes", Arrays.asList(7, 8)));
        assertEquals(Arrays.asList(7, 8), alarmCodes(alarms));
        ShadowAlarmManager.ScheduledAlarm fajr = alarms.getScheduledAlarms().get(0);
        assertEquals(now + 3_600_000L, fajr.getAlarmClockInfo().getTriggerTime());
        assertEquals("Fajr", shadowOf(fajr.operation).getSavedIntent().getStringExtra("prayer_name"));

        // Code 7 is scheduled again, and Dhuhr's time is now past, so code 8 is cancelled. The
        // codes arrive as Long here, as Dart may send them, and no sound is given.
        scheduler("scheduleBatchPrayerTimes", "timestamps", Arrays.asList(now + 3_600_000L, now - 60_000L),
                "names", Arrays.asList("Fajr", "Dhuhr"), "requestCodes", Arrays.asList(7L, 8L));
        assertEquals(Arrays.asList(7), alarmCodes(alarms));
        // Code 7 still stands, so alarms remain active.
        assertEquals(true, scheduler("hasActiveAlarms"));
    }

    @Test
    public void legacyCallUsesPrayerNamesAndCodesFromThousand() {
        long now = System.currentTimeMillis();
        // The legacy call takes prayerNames and no codes, so each alarm gets 1000 plus its index:
        // 1000 and 1001.
        scheduler("schedulePrayerTimes", "timestamps", Arrays.asList(now + 60_000L, now + 120_000L), "prayerNames", Arrays.asList("Asr", "Maghrib"));
        assertEquals(Arrays.asList(1000, 1001), alarmCodes(alarms));
        assertEquals("Maghrib", shadowOf(alarms.getScheduledAlarms().get(1).operation).getSavedIntent().getStringExtra("prayer_name"));
    }

    @Test
    public void singleAlarmIsAnAlarmClockWithItsPayload() {
        long at = System.currentTimeMillis() + 60_000L;
        // For this call the intent carries the payload and the name FajrBackup.
        assertEquals(true, scheduler("scheduleSingleAlarm", "timestamp", at, "requestCode", 2001, "payload", "fajr_backup_1"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(at, alarm.getAlarmClockInfo().getTriggerTime());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(2001, shadowOf(alarm.operation).getRequestCode());
        assertEquals("fajr_backup_1", intent.getStringExtra("payload"));
        assertEquals("FajrBackup", intent.getStringExtra("prayer_name"));
    }

    @Test
    public void cancelAllRemovesTheAlarmsAndTheSchedule() {
        long now = System.currentTimeMillis();
        // False before anything is scheduled.
        assertEquals(false, scheduler("hasActiveAlarms"));
        scheduler("schedulePrayerTimes", "timestamps", Arrays.asList(now + 60_000L, now + 120_000L), "prayerNames", Arrays.asList("Isha", "Fajr"));
        assertEquals(true, scheduler("hasActiveAlarms"));
        assertEquals(true, scheduler("cancelAll"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(false, scheduler("hasActiveAlarms"));
    }

    @Test
    public void permissionStateFollowsTheGrants() {
        // By default the app holds neither the notification permission nor a battery-optimization
        // exemption, and exact alarms are switched off here.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        assertEquals(false, scheduler("hasExactAlarmPermission"));
        assertEquals(false, permissions("checkSpecialAlarmPermissions"));
        assertEquals(false, permissions("hasNotificationPermission"));
        assertEquals(false, permissions("isIgnoringBatteryOptimizations"));

        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(activity.getPackageName(), true);
        assertEquals(true, scheduler("hasExactAlarmPermission"));
        assertEquals(true, permissions("hasExactAlarmPermission"));
        assertEquals(true, permissions("hasNotificationPermission"));
        assertEquals(true, permissions("isIgnoringBatteryOptimizations"));
        // Once exact alarms are allowed, the special-permission check gives the same answer as the
        // full-screen intent check.
        assertEquals(permissions("hasFullScreenIntentPermission"), permissions("checkSpecialAlarmPermissions"));
    }

    @Test
    public void requestsPromptForWhatIsMissing() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        // The request answers true and opens the exact-alarm settings screen.
        assertEquals(true, scheduler("requestExactAlarmPermission"));
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started().getAction());

        // With exact alarms still denied, the full-screen intent screen opens first and the
        // exact-alarm screen next.
        assertEquals(true, permissions("requestAllPermissions"));
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started().getAction());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started().getAction());

        permissions("requestIgnoreBatteryOptimizations");
        Intent battery = started();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The screen is aimed at this app through a package: URI.
        assertEquals("package:com.example.prayer_app", battery.getDataString());
    }

    /** AlarmManager as Android 12 and later have it: exact alarms throw without the permission. */
    @Implements(AlarmManager.class)
    public static class ExactAlarmsNeedPermission extends ShadowAlarmManager {
        @Implementation @Override
        protected void setAlarmClock(AlarmManager.AlarmClockInfo info, PendingIntent operation) {
            // The check comes before super, so a denied call records nothing.
            if (!canScheduleExactAlarms()) throw new SecurityException("SCHEDULE_EXACT_ALARM");
            super.setAlarmClock(info, operation);
        }

        @Implementation @Override
        protected void setExactAndAllowWhileIdle(int type, long triggerAtTime, PendingIntent operation) {
            if (!canScheduleExactAlarms()) throw new SecurityException("SCHEDULE_EXACT_ALARM");
            super.setExactAndAllowWhileIdle(type, triggerAtTime, operation);
        }
    }

    @Test
    @Config(shadows = ExactAlarmsNeedPermission.class)
    public void withoutExactAlarmPermissionEveryAlarmIsStillScheduled() {
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        long at = System.currentTimeMillis() + 60_000L;
        assertEquals(true, scheduler("scheduleBatchPrayerTimes", "timestamps", Arrays.asList(at, at + 60_000L), "names", Arrays.asList("Fajr", "Dhuhr")));
        assertEquals(true, scheduler("scheduleSingleAlarm", "timestamp", at, "requestCode", 2001));
        assertEquals(true, wird("scheduleTaskAlarm", "taskId", 5, "triggerTime", at, "taskName", "Quran"));
        // Four alarms: two from the batch, one single alarm and one wird task.
        assertEquals(4, alarms.getScheduledAlarms().size());
        // The wird task is stored even though exact alarms were denied.
        assertEquals(1, app.alarm.AlarmScheduler.INSTANCE.loadWirdTasks(activity).size());
    }

    @Test
    public void settingsCallsOpenTheirScreens() {
        permissions("openAppDetailsSettings");
        Intent details = started();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.prayer_app", details.getDataString());

        permissions("openFullScreenIntentSettings");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started().getAction());
        permissions("jumpToAlarmSettings");
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, started().getAction());

        // On HUAWEI the lock-screen settings call opens a fixed component of that maker's system
        // manager app.
        ShadowBuild.setManufacturer("HUAWEI");
        assertEquals("HUAWEI", permissions("getDeviceManufacturer"));
        permissions("openLockScreenPermissionSettings");
        assertEquals("com.huawei.systemmanager.appcontrol.activity.AppPermissionActivity", started().getComponent().getClassName());

        // Any other maker falls back to the app details screen.
        ShadowBuild.setManufacturer("Google");
        permissions("openLockScreenPermissionSettings");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().getAction());
    }

    @Test
    public void stopAdhanStopsTheService() {
        // Answers true and stops AdhanForegroundService.
        assertEquals(true, scheduler("stopAdhan"));
        assertEquals(AdhanForegroundService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void wirdTaskAlarmIsScheduledStoredAndCancelled() {
        long at = System.currentTimeMillis() + 60_000L;
        // A trigger time already past answers false, schedules nothing and stores nothing.
        assertEquals(false, wird("scheduleTaskAlarm", "taskId", 5, "triggerTime", System.currentTimeMillis() - 1, "taskName", "Quran"));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(app.alarm.AlarmScheduler.INSTANCE.loadWirdTasks(activity).isEmpty());

        assertEquals(true, wird("scheduleTaskAlarm", "taskId", 5, "triggerTime", at, "taskName", "Quran"));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(at, alarm.triggerAtTime);
        // The alarm's intent targets WirdTaskAlarmReceiver, not the adhan path.
        assertEquals(WirdTaskAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(1, app.alarm.AlarmScheduler.INSTANCE.loadWirdTasks(activity).size());

        // Cancelling by taskId removes both the alarm and the stored task.
        assertEquals(true, wird("cancelTaskAlarm", "taskId", 5));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(app.alarm.AlarmScheduler.INSTANCE.loadWirdTasks(activity).isEmpty());
    }

    @Test
    public void unknownMethodsAreNotImplementedOnEveryChannel() {
        // Each channel rejects another channel's method, so method names do not carry across
        // handlers.
        assertEquals(NOT_IMPLEMENTED, scheduler("getDeviceManufacturer"));
        assertEquals(NOT_IMPLEMENTED, permissions("cancelAll"));
        assertEquals(NOT_IMPLEMENTED, wird("stopAdhan"));
    }
}
