/*
 * Static helpers that let AlarmActivity show over the lock screen and turn the screen on.
 */
package app.alarm;

import com.example.prayer_app.AlarmActivity;

public abstract class AlarmWindowFlags {
    public static void enableShowWhenLocked(AlarmActivity activity) {
        activity.setShowWhenLocked(true);
    }

    public static void enableTurnScreenOn(AlarmActivity activity) {
        activity.setTurnScreenOn(true);
    }
}
