/*
 * Turns a fired wird task alarm into a notification. Each broadcast ensures the channel, the
 * task_name extra becomes the text, and tapping opens MainActivity and dismisses the notification.
 * taskId keys both the tap intent and the notification slot.
 */
package com.example.prayer_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Target of the wird task alarms: reminds the user of the task by its name. */
class WirdTaskAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing task_id reads as -1, so all such alarms share one notification slot and one
        // tap intent.
        val taskId = intent.getIntExtra("task_id", -1)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, context.getString(R.string.wird_channel), NotificationManager.IMPORTANCE_HIGH)
        )
        val app = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(context.getString(R.string.wird_channel))
            .setContentText(intent.getStringExtra("task_name"))
            .setContentIntent(PendingIntent.getActivity(context, taskId, app, PendingIntent.FLAG_IMMUTABLE))
            .setAutoCancel(true)
            .build()
        // Tag and id together name the slot, so a repeat reminder for the same task replaces the
        // earlier one.
        manager.notify(CHANNEL_ID, taskId, notification)
    }

    companion object {
        private const val CHANNEL_ID = "wird_task"
    }
}
