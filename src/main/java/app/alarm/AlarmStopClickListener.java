/*
 * Handles a click for AlarmActivity by stopping AdhanForegroundService first and then finishing
 * the activity, so the alarm sound and its screen end together.
 */
package app.alarm;

import android.content.Intent;
import android.view.View;

import com.example.prayer_app.AdhanForegroundService;
import com.example.prayer_app.AlarmActivity;

public final class AlarmStopClickListener implements View.OnClickListener {
    public final AlarmActivity activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        activity.stopService(new Intent(activity, AdhanForegroundService.class));
        activity.finish();
    }

    public AlarmStopClickListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }
}
