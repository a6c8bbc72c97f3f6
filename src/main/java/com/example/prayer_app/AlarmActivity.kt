/*
 * Sets its lock-screen and wake-up window behaviour before inflating the layout. It then fills the
 * title from the prayer_name extra and hands this activity to three listeners: on the stop button,
 * on the root view's touches and inside a GestureDetector.
 */
package com.example.prayer_app

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import app.alarm.AlarmStopClickListener
import app.alarm.AlarmSwipeListener
import app.alarm.AlarmTouchListener
import app.alarm.AlarmWindowFlags

/** The alarm screen: shows over the lock screen; the stop button or an upward swipe ends the adhan. */
class AlarmActivity : Activity() {
    @JvmField
    var gestureDetector: GestureDetector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Android 8.1 and up go through AlarmWindowFlags; older releases fall back to the
        // deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            AlarmWindowFlags.enableShowWhenLocked(this)
            AlarmWindowFlags.enableTurnScreenOn(this)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        setContentView(R.layout.activity_alarm)
        findViewById<TextView>(R.id.prayer_name)!!.text = intent.getStringExtra("prayer_name")
        findViewById<View>(R.id.stop_button)!!.setOnClickListener(AlarmStopClickListener(this))
        findViewById<View>(R.id.alarm_root)!!.setOnTouchListener(AlarmTouchListener(this))
        gestureDetector = GestureDetector(this, AlarmSwipeListener(this))
    }
}
