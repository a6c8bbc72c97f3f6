/*
 * Hosts the Flutter engine and binds three method channels, each to its own AlarmMethodHandler
 * holding this activity and a mode number for its channel. canScheduleExactAlarms short-circuits
 * before Android 12, so AlarmManager is asked only where the method exists.
 */
package com.example.prayer_app

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import app.alarm.AlarmMethodHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/** The launcher: the Flutter screens reach the alarm code through its three channels. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Each channel name must equal the string the Dart side opens, or its calls find no
        // handler.
        MethodChannel(messenger, SCHEDULER_CHANNEL).setMethodCallHandler(AlarmMethodHandler(this, AlarmMethodHandler.MODE_SCHEDULER))
        MethodChannel(messenger, PERMISSIONS_CHANNEL).setMethodCallHandler(AlarmMethodHandler(this, AlarmMethodHandler.MODE_PERMISSIONS))
        MethodChannel(messenger, WIRD_CHANNEL).setMethodCallHandler(AlarmMethodHandler(this, MODE_WIRD))
    }

    /** Exact alarms need the user's grant from Android 12 on; below that they are always allowed. */
    fun canScheduleExactAlarms(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()

    companion object {
        const val SCHEDULER_CHANNEL = "com.example.prayer_app/adhan_scheduler"
        const val PERMISSIONS_CHANNEL = "com.example.prayer_app/permissions"
        const val WIRD_CHANNEL = "com.example.prayer_app/wird_tasks"
        // The wird mode is a private literal here, while the other two modes come from
        // AlarmMethodHandler.
        private const val MODE_WIRD = 2
    }
}
