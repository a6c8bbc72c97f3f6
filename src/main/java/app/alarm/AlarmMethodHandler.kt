/*
 * Routes calls from a Flutter method channel to native Android work for prayer alarms, permission
 * checks and task reminders. One class serves three channels: the `mode` passed at construction
 * picks which of three private dispatchers handles every call, each switching on the method name.
 * Scheduling and bookkeeping go to `AlarmScheduler`, while this class builds and cancels some
 * `PendingIntent`s itself. Each branch answers the `MethodResult` exactly once, and unknown method
 * names get `notImplemented`.
 */
package app.alarm

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.example.prayer_app.AdhanAlarmReceiver
import com.example.prayer_app.AdhanForegroundService
import com.example.prayer_app.MainActivity
import com.example.prayer_app.WirdTaskAlarmReceiver
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AlarmMethodHandler(
    private val activity: MainActivity,
    private val mode: Int
) : MethodCallHandler {

    /**
     * `mode` is fixed for the handler's lifetime, so one instance never mixes channels. Any value
     * other than the two constants selects the task-reminder dispatcher.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (mode) {
            MODE_SCHEDULER -> handleScheduler(call, result)
            MODE_PERMISSIONS -> handlePermissions(call, result)
            else -> handleWird(call, result)
        }
    }

    private fun handleScheduler(call: MethodCall, result: MethodResult) {
        when (call.method) {
            "scheduleBatchPrayerTimes" -> {
                val timestamps = call.argument<List<Long>>("timestamps") ?: emptyList()
                val ringtoneType = call.argument<String>("sound") ?: "adhan_mecca.mp3"
                val prayerNames = call.argument<List<String>>("names") ?: emptyList()
                // Going through `Number` accepts request codes whether the codec delivers them as
                // `Int` or `Long`. `toInt()` keeps only the low 32 bits, so an out-of-range value
                // wraps instead of failing.
                val requestCodes = call.argument<List<Number>>("requestCodes")?.map { it.toInt().toLong() } ?: emptyList()
                AlarmScheduler.scheduleBatchPrayerTimes(activity, timestamps, ringtoneType, prayerNames, requestCodes)
                result.success(true)
            }
            "scheduleSingleAlarm" -> {
                // A missing `requestCode` defaults to 0, so two calls without one share a single
                // `PendingIntent`.
                val timestamp = call.argument<Long>("timestamp") ?: 0L
                val requestCode = call.argument<Int>("requestCode") ?: 0
                val payload = call.argument<String>("payload") ?: "fajr_backup"
                val timeStr = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestamp))
                Log.d("AlarmScheduler", "[Single] scheduleSingleAlarm, requestCode=$requestCode, time=$timeStr, payload=$payload")
                val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The ringtone and prayer name are fixed here, so only the time, request code and
                // payload come from Dart.
                val intent = Intent(activity, AdhanAlarmReceiver::class.java).apply {
                    putExtra("prayer_time", timestamp)
                    putExtra("alarm_index", requestCode)
                    putExtra("ringtone_type", "system_default")
                    putExtra("prayer_name", "FajrBackup")
                    putExtra("payload", payload)
                }
                // `FLAG_UPDATE_CURRENT` reuses any existing `PendingIntent` with this request code
                // and replaces its extras. Calling again with the same code therefore moves one
                // alarm rather than adding a second.
                val pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                // An alarm-clock alarm fires at the exact time, even in Doze. A missing timestamp
                // gives 0, which is in the past, so the alarm fires at once.
                AlarmScheduler.setAlarmClock(activity, alarmManager, timestamp, pendingIntent)
                Log.d("AlarmScheduler", "[Single] 晨礼备用闹钟 #$requestCode → $timeStr")
                result.success(true)
            }
            "cancelAll" -> {
                Log.d("AlarmScheduler", "[Scheduler] cancelAll 被调用")
                // The stored timestamps are read before the preferences are cleared below, because
                // their count decides which request codes to cancel.
                val existingTimestamps = AlarmScheduler.loadPrayerTimestamps(activity)
                var index = 0
                for (timestamp in existingTimestamps) {
                    // This assumes the alarms were created with request codes 1000 + index in
                    // stored order. For example, the third stored timestamp maps to 1002.
                    val requestCode = index + 1000
                    val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                    // `PendingIntent` matching ignores extras, so the `alarm_index` extra does not
                    // affect the lookup; the component and request code decide the match.
                    val intent = Intent(activity, AdhanAlarmReceiver::class.java)
                    intent.putExtra("alarm_index", requestCode)
                    // `FLAG_NO_CREATE` returns null instead of creating a new intent when no
                    // matching one exists. An already-fired or never-scheduled slot is therefore
                    // skipped without error.
                    val pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                    if (pendingIntent != null) {
                        alarmManager.cancel(pendingIntent)
                        // Cancelling the `PendingIntent` itself, not only the alarm, means a later
                        // `FLAG_NO_CREATE` lookup for this code returns null.
                        pendingIntent.cancel()
                        Log.d("AlarmScheduler", "[Scheduler] 取消闹钟 requestCode=$requestCode 成功")
                    }
                    index++
                }
                val prefs = activity.getSharedPreferences("adhan_schedule", Context.MODE_PRIVATE)
                prefs.edit().apply {
                    remove("batch_prayer_schedule")
                    remove("batch_ringtone_type")
                    apply()
                }
                Log.d("AlarmScheduler", "[Scheduler] cancelAll 完成")
                result.success(true)
            }
            "hasActiveAlarms" -> {
                // This answers from the stored schedule, not from `AlarmManager`, so it stays true
                // until `cancelAll` clears the preferences.
                val timestamps = AlarmScheduler.loadPrayerTimestamps(activity)
                result.success(timestamps.isNotEmpty())
            }
            "hasExactAlarmPermission" -> {
                result.success(activity.canScheduleExactAlarms())
            }
            "requestExactAlarmPermission" -> {
                // The settings screen opens only on Android 12 and above when access is missing.
                // The reply is true either way and means the request was handled, not that access
                // was granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (!activity.canScheduleExactAlarms()) {
                        val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))
                        activity.startActivity(intent)
                    }
                }
                result.success(true)
            }
            "schedulePrayerTimes" -> {
                val timestamps = call.argument<List<Long>>("timestamps") ?: emptyList()
                val ringtoneType = call.argument<String>("sound") ?: "adhan_mecca.mp3"
                // Unlike the batch method, this reads names from the `prayerNames` key and passes
                // no request codes.
                val prayerNames = call.argument<List<String>>("prayerNames") ?: emptyList()
                Log.d("AlarmScheduler", "[Legacy] schedulePrayerTimes 被调用, ${timestamps.size} 个闹钟")
                AlarmScheduler.scheduleBatchPrayerTimes(activity, timestamps, ringtoneType, prayerNames, emptyList())
                result.success(true)
            }
            "stopAdhan" -> {
                val stopIntent = Intent(activity, AdhanForegroundService::class.java)
                activity.stopService(stopIntent)
                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun handlePermissions(call: MethodCall, result: MethodResult) {
        when (call.method) {
            "checkSpecialAlarmPermissions" -> {
                val hasExactAlarm = activity.canScheduleExactAlarms()
                // Below Android 14 there is nothing to check for full-screen intents, so that half
                // counts as granted. The reply is true only when both checks pass.
                val hasFullScreenIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.canUseFullScreenIntent()
                } else true
                result.success(hasExactAlarm && hasFullScreenIntent)
            }
            "hasNotificationPermission" -> {
                result.success(
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                )
            }
            "hasFullScreenIntentPermission" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    result.success(notificationManager.canUseFullScreenIntent())
                } else {
                    result.success(true)
                }
            }
            "jumpToAlarmSettings" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    AlarmScheduler.requestFullScreenIntentPermission(activity)
                } else {
                    val oemKeywords = AlarmScheduler.oemBrandKeywords
                    // `Locale.ROOT` keeps lowercasing independent of the device language. For
                    // example, " Acme " becomes "acme" and would match a keyword "acme" by
                    // substring.
                    val manufacturer = Build.MANUFACTURER.trim().lowercase(Locale.ROOT)
                    val brand = Build.BRAND.trim().lowercase(Locale.ROOT)
                    val isOem = oemKeywords.any { manufacturer.contains(it) }
                        || oemKeywords.any { brand.contains(it) }
                        || (Locale.getDefault().language == "zh")
                    if (isOem) AlarmScheduler.openAutoStartSettings(activity) else AlarmScheduler.openAppSettings(activity)
                }
                result.success(true)
            }
            "requestIgnoreBatteryOptimizations" -> {
                // This replies true as soon as the system dialog is launched, before the user
                // answers.
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${activity.packageName}"))
                activity.startActivity(intent)
                result.success(true)
            }
            "requestAllPermissions" -> {
                // Up to three prompts can open one after another in a single call. The reply is
                // sent at once, so Dart must re-check the individual permissions afterwards.
                val sdk = Build.VERSION.SDK_INT
                if (sdk >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    // The request code 1001 identifies this prompt in the activity's permission
                    // results. The prompt runs asynchronously.
                    activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                }
                if (sdk >= Build.VERSION_CODES.S && !activity.canScheduleExactAlarms()) {
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${activity.packageName}"))
                    activity.startActivity(intent)
                }
                if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    if (!notificationManager.canUseFullScreenIntent()) {
                        // No runtime prompt grants this permission: only its settings screen does.
                        AlarmScheduler.requestFullScreenIntentPermission(activity)
                    }
                }
                result.success(true)
            }
            "getDeviceManufacturer" -> {
                // Unlike the comparison in `jumpToAlarmSettings`, the manufacturer is returned
                // untrimmed and in its original case.
                result.success(Build.MANUFACTURER)
            }
            "openLockScreenPermissionSettings" -> {
                AlarmScheduler.openAutoStartSettings(activity)
                result.success(true)
            }
            "openFullScreenIntentSettings" -> {
                AlarmScheduler.requestFullScreenIntentPermission(activity)
                result.success(true)
            }
            "openAppDetailsSettings" -> {
                AlarmScheduler.openAppSettings(activity)
                result.success(true)
            }
            "hasExactAlarmPermission" -> {
                // This duplicates the scheduler channel's method of the same name, so either
                // channel can answer it.
                result.success(activity.canScheduleExactAlarms())
            }
            "isIgnoringBatteryOptimizations" -> {
                val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
                result.success(powerManager.isIgnoringBatteryOptimizations(activity.packageName))
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun handleWird(call: MethodCall, result: MethodResult) {
        when (call.method) {
            "scheduleTaskAlarm" -> {
                // A missing `taskId` becomes -1, which is then used as the request code.
                val taskId = call.argument<Int>("taskId") ?: (-1)
                val triggerTime = call.argument<Long>("triggerTime") ?: 0L
                val taskName = call.argument<String>("taskName") ?: "功课提醒"
                // Past or current times, including the default 0 when `triggerTime` is absent, are
                // rejected with false and nothing is scheduled.
                if (triggerTime <= System.currentTimeMillis()) {
                    result.success(false)
                    return
                }
                AlarmScheduler.scheduleWirdTask(activity, taskId, triggerTime, taskName)
                result.success(true)
            }
            "cancelTaskAlarm" -> {
                val taskId = call.argument<Int>("taskId") ?: (-1)
                val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                // The intent carries no extras, which still matches the scheduled one because
                // extras are ignored in matching; the `taskId` request code selects the alarm.
                val intent = Intent(activity, WirdTaskAlarmReceiver::class.java)
                val pendingIntent = PendingIntent.getBroadcast(activity, taskId, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent)
                    pendingIntent.cancel()
                }
                // The stored task record is removed even when no pending alarm was found, so
                // cancelling twice is harmless.
                AlarmScheduler.removeWirdTask(activity, taskId)
                Log.d("WirdTaskScheduler", "[Scheduler] 功课闹钟已取消: taskId=$taskId")
                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Channel setup must pass one of these values, or any other number, as `mode` to choose a
     * dispatcher.
     */
    companion object {
        const val MODE_SCHEDULER = 0
        const val MODE_PERMISSIONS = 1
    }
}
