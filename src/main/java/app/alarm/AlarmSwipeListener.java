/*
 * Detects an upward fling on AlarmActivity and then acts like the stop button, stopping
 * AdhanForegroundService and finishing the activity.
 */
package app.alarm;

import android.content.Intent;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.example.prayer_app.AdhanForegroundService;
import com.example.prayer_app.AlarmActivity;

public final class AlarmSwipeListener extends GestureDetector.SimpleOnGestureListener {
    public final AlarmActivity activity;

    public AlarmSwipeListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }

    @Override // android.view.GestureDetector.SimpleOnGestureListener, android.view.GestureDetector.OnGestureListener
    public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        // Y grows downward, so the finger must rise more than 120 px at over 100 px/s. For
        // example, start 800, end 600 and velocityY -1500 triggers. A null start gives a
        // difference of 0, which never triggers.
        if (end.getY() - (start != null ? start.getY() : end.getY()) < -120.0f && Math.abs(velocityY) > 100.0f) {
            Log.d("AlarmTest", "[AlarmActivity] 检测到上滑手势，停止闹铃");
            activity.stopService(new Intent(activity, AdhanForegroundService.class));
            activity.finish();
            return true;
        }
        return false;
    }
}
