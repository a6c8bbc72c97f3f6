/*
 * Forwards every touch on the view to the activity's GestureDetector, so flings reach the swipe
 * listener.
 */
package app.alarm;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.example.prayer_app.AlarmActivity;

public final class AlarmTouchListener implements View.OnTouchListener {
    public final AlarmActivity activity;

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        GestureDetector gestureDetector = this.activity.gestureDetector;
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(motionEvent);
        }
        // Returning true consumes each event even when no detector exists, so the view's own touch
        // handling never runs.
        return true;
    }

    public AlarmTouchListener(AlarmActivity alarmActivity) {
        this.activity = alarmActivity;
    }
}
