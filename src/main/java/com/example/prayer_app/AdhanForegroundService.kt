/*
 * Runs a fired adhan as a foreground service. Each start command ensures the channel, posts a
 * full-screen alarm notification under one fixed id, and starts a new AlarmPlayer. The player
 * falls back from the alarm sound to the notification sound and vibrates either way. The player
 * field is what onDestroy and the next start stop.
 */
package com.example.prayer_app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.alarm.AlarmPlayer

/** Plays the adhan in the foreground, with a full-screen notification that opens AlarmActivity. */
class AdhanForegroundService : Service() {
    private var player: AlarmPlayer? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prayerName = intent?.getStringExtra("prayer_name").orEmpty()
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.adhan_channel), NotificationManager.IMPORTANCE_HIGH)
        )
        val screen = Intent(this, AlarmActivity::class.java).putExtra("prayer_name", prayerName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Request code 0 with FLAG_UPDATE_CURRENT makes every adhan reuse one PendingIntent and
        // overwrite its prayer_name, so the screen shows the latest prayer.
        val screenIntent = PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(prayerName)
            .setContentText(getString(R.string.adhan_text))
            .setCategory(Notification.CATEGORY_ALARM)
            .setContentIntent(screenIntent)
            .setFullScreenIntent(screenIntent, true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
        // A new alarm while one still sounds replaces it.
        player?.stopPlayback()
        player = AlarmPlayer(this).apply {
            if (!playAlarmSound()) playNotificationSound()
            startVibration()
        }
        // START_NOT_STICKY means a service killed by the system is not recreated, so a missed
        // adhan is not replayed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        player?.stopPlayback()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "adhan_alarm"
        private const val NOTIFICATION_ID = 1
    }
}
