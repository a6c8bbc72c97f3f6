/*
 * Follows an alarm from scheduling to what fires, on top of Robolectric's AlarmManager,
 * MediaPlayer, Vibrator and notification shadows. Alarms are scheduled through MainActivity's
 * channels with ChannelsTest.call, or through AlarmScheduler directly. The shadow alarm is then
 * fired and the main looper idled, so the receiver has run before the started service or posted
 * notification is read. Service tests start AdhanForegroundService and check its sound, vibration
 * and foreground notification. Screen tests click and swipe on AlarmActivity. The last test clears
 * the alarm list as a reboot would and sends BOOT_COMPLETED.
 */
package com.example.prayer_app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import app.alarm.AlarmScheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Triple;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Jobs 14 to 17: what Android starts when an alarm fires, on the alarm screen and after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmFlowTest {
    Application app;
    ShadowAlarmManager alarms;
    /**
     * Filled by the create listener in the order MediaPlayers are made, so index 0 is the first
     * player the service created.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Registers a 60,000 ms media file with no preparation delay for the default URI of this
     * ringtone type. The shadow player can play only registered sources, and the fallback test
     * relies on the alarm URI staying unregistered.
     */
    static void playable(int ringtoneType) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), RingtoneManager.getDefaultUri(ringtoneType)),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /**
     * The intent names only the prayer and carries no ringtone_type, so the service plays the
     * default alarm sound. startCommand(0, 1) passes no flags and start id 1.
     */
    ServiceController<AdhanForegroundService> runService() {
        Intent intent = new Intent(app, AdhanForegroundService.class).putExtra("prayer_name", "Maghrib");
        return Robolectric.buildService(AdhanForegroundService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void firedAdhanAlarmStartsTheServiceWithThePrayer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One minute ahead, because timestamps already past are cancelled rather than scheduled.
        long at = System.currentTimeMillis() + 60_000L;
        ChannelsTest.call(activity, MainActivity.SCHEDULER_CHANNEL, "scheduleBatchPrayerTimes", "timestamps", Arrays.asList(at),
                "sound", "adhan_madinah.mp3", "names", Arrays.asList("Isha"), "requestCodes", Arrays.asList(42));
        // Firing sends the alarm's PendingIntent. Idling the main looper lets the receiver run and
        // start the service before the next line reads it.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AdhanForegroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("Isha", service.getStringExtra("prayer_name"));
        // The service is told the scheduled time and the chosen sound file as well as the prayer
        // name.
        assertEquals(at, service.getLongExtra("prayer_time", 0));
        assertEquals("adhan_madinah.mp3", service.getStringExtra("ringtone_type"));
    }

    @Test
    public void serviceSoundsTheAlarmInTheForegroundUntilStopped() {
        playable(RingtoneManager.TYPE_ALARM);
        ServiceController<AdhanForegroundService> controller = runService();
        ShadowMediaPlayer player = players.get(0);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), player.getDataSource());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // No delay, then three 500 ms pulses with 300 ms pauses between them. A repeat of -1 plays
        // the pattern once.
        assertArrayEquals(new long[] {0, 500, 300, 500, 300, 500}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Maghrib", notification.extras.getString(Notification.EXTRA_TITLE));
        // The full-screen intent opens AlarmActivity with the same prayer name as the notification
        // title.
        Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(AlarmActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Maghrib", screen.getStringExtra("prayer_name"));

        // Destroying the service releases the player, which reaches END, and stops the vibration.
        controller.destroy();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void serviceFallsBackToTheNotificationSound() {
        playable(RingtoneManager.TYPE_NOTIFICATION);
        runService();
        // Only the notification URI is registered, so the first player, on the alarm sound, fails.
        // A second player is made for the notification sound, and it is the one that plays.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), players.get(1).getDataSource());
    }

    AlarmActivity alarmScreen() {
        Intent intent = new Intent(app, AlarmActivity.class).putExtra("prayer_name", "Fajr");
        // setup() runs the activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
    }

    /**
     * Sends down, a move at the midpoint and up, 20 ms apart, at x = 100. Screen y grows downward,
     * so toY > fromY is a downward swipe.
     */
    static void swipe(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void alarmScreenShowsOverTheLockScreenAndStopsOnItsButton() {
        AlarmActivity screen = alarmScreen();
        assertEquals("Fajr", ((android.widget.TextView) screen.findViewById(R.id.prayer_name)).getText().toString());
        // Both flags let the screen show and wake over the lock screen.
        assertTrue(shadowOf(screen).getShowWhenLocked());
        assertTrue(shadowOf(screen).getTurnScreenOn());
        screen.findViewById(R.id.stop_button).performClick();
        assertEquals(AdhanForegroundService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upwardSwipeStopsTheAlarmAndDownwardFlingDoesNot() {
        AlarmActivity screen = alarmScreen();
        View root = screen.findViewById(R.id.alarm_root);
        // From 300 to 600 moves down: no service is stopped and the activity stays open.
        swipe(root, 300, 600);
        assertNull(shadowOf(screen).getNextStoppedService());
        assertFalse(screen.isFinishing());

        // From 600 to 300 moves up, which stops the service and finishes the screen, just as the
        // button does.
        swipe(root, 600, 300);
        assertEquals(AdhanForegroundService.class.getName(), shadowOf(screen).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void firedWirdAlarmRemindsOfTheTask() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Schedules a wird reminder for task 3, one minute ahead.
        ChannelsTest.call(activity, MainActivity.WIRD_CHANNEL, "scheduleTaskAlarm", "taskId", 3, "triggerTime", System.currentTimeMillis() + 60_000L, "taskName", "Morning adhkar");
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is posted, and its text is the task name.
        assertEquals(1, posted.size());
        assertEquals("Morning adhkar", posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void bootRestoresStoredAlarmsAndDropsExpiredWirdTasks() throws Exception {
        long now = System.currentTimeMillis();
        // No request codes are given, and the boot check below finds this alarm under code 1000.
        AlarmScheduler.INSTANCE.scheduleBatchPrayerTimes(app, Arrays.asList(now + 60_000L), "adhan_mecca.mp3", Arrays.asList("Asr"), Arrays.asList());
        // Task 9's time is already past, so the restore must drop it. Task 8 is two minutes ahead.
        AlarmScheduler.INSTANCE.saveWirdTasks(app, Arrays.asList(new Triple<>(8, now + 120_000L, "Quran"), new Triple<>(9, now - 1, "Old")));
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancels every scheduled alarm, as a reboot does, while the stored prayer times and tasks
        // stay.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarmManager.cancel(alarm.operation); // as a reboot does
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // setPackage makes the broadcast explicit, so it reaches this app's receiver.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        List<Integer> codes = ChannelsTest.alarmCodes(alarms);
        assertTrue(codes.containsAll(Arrays.asList(1000, 8)));
        // Exactly two alarms come back, 1000 for Asr and 8 for the Quran task. The expired task is
        // neither rescheduled nor kept in storage.
        assertEquals(2, codes.size());
        assertEquals(Arrays.asList(new Triple<>(8, now + 120_000L, "Quran")), AlarmScheduler.INSTANCE.loadWirdTasks(app));
    }
}
