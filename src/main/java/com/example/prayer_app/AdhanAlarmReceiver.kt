/*
 * The action alone decides the path. ACTION_BOOT_COMPLETED triggers both restores and returns, so
 * it never starts the service. Every other intent, whatever its action, is copied whole into a
 * foreground-service start.
 */
package com.example.prayer_app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.alarm.AlarmScheduler

/** Target of every adhan alarm; after a reboot it schedules the stored adhans and wird tasks again. */
class AdhanAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            AlarmScheduler.restoreAdhanAlarms(context)
            AlarmScheduler.restoreWirdAlarms(context)
            return
        }
        // The alarm's extras (prayer_time, alarm_index, ringtone_type, prayer_name, payload) go on to the service.
        context.startForegroundService(Intent(context, AdhanForegroundService::class.java).putExtras(intent))
    }
}
