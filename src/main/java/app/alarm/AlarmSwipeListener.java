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
    public final boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
        // Matches an upward swipe: Y drops by more than 120 px and vertical speed exceeds 100 px/s
        // in either direction. With no start event the distance is zero, so it never matches.
        if (motionEvent2.getY() - (motionEvent != null ? motionEvent.getY() : motionEvent2.getY()) < -120.0f && Math.abs(f2) > 100.0f) {
            Log.d("AlarmTest", "[AlarmActivity] 检测到上滑手势，停止闹铃");
            AlarmActivity alarmActivity = this.activity;
            alarmActivity.stopService(new Intent(alarmActivity, AdhanForegroundService.class));
            alarmActivity.finish();
            return true;
        }
        // Other flings are left unhandled.
        return false;
    }
}
