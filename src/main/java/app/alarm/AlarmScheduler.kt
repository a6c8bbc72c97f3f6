/*
 * Registers adhan and wird task alarms with AlarmManager, keeps each schedule as JSON in its own
 * SharedPreferences file so it can be registered again later, and opens system or manufacturer
 * settings screens for the grants the alarms need. scheduleBatchPrayerTimes stores the whole batch
 * first, then for each timestamp cancels and re-creates one broadcast to AdhanAlarmReceiver.
 * restoreAdhanAlarms reads the batch back and feeds it through the same method. scheduleWirdTask
 * registers a broadcast to WirdTaskAlarmReceiver keyed by taskId and merges the task into the
 * stored list through loadWirdTasks and saveWirdTasks, and restoreWirdAlarms replays that list.
 * The settings helpers try their routes in turn and land on openAppSettings when every route
 * throws.
 */
package app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.example.prayer_app.AdhanAlarmReceiver
import com.example.prayer_app.MainActivity
import com.example.prayer_app.WirdTaskAlarmReceiver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * One shared instance with no mutable fields. Everything that must outlive a call is kept in the
 * adhan_schedule and wird_task_schedule preference files.
 */
object AlarmScheduler {
    /**
     * timestamps, prayerNames and requestCodes line up by index, and one ringtone covers the whole
     * batch. A shorter prayerNames gives blank names: timestamps [t0, t1] with names ["Fajr"] and
     * no codes yields code 1000 named Fajr at t0 and code 1001 with an empty name at t1.
     */
    fun scheduleBatchPrayerTimes(context: Context, timestamps: List<Long>, ringtoneType: String, prayerNames: List<String> = emptyList(), requestCodes: List<Long> = emptyList()) {
        Log.d("AlarmScheduler", "[Scheduler] scheduleBatchPrayerTimes, count=${timestamps.size}, ringtone=$ringtoneType")
        // Returning here leaves the previously persisted schedule untouched, so an empty call
        // never clears stored alarms.
        if (timestamps.isEmpty()) { Log.w("AlarmScheduler", "[Scheduler] timestamps 为空，跳过"); return }
        // 持久化
        try {
            // Storage comes before any alarm, and a failure here is only logged, so alarms are
            // still registered when nothing could be saved.
            val scheduleArray = JSONArray()
            // forEachIndexed keeps positions, so each stored name sits at the same index the
            // scheduling loop uses for it.
            timestamps.forEachIndexed { index, ts ->
                val pName = if (index in prayerNames.indices) prayerNames[index] else ""
                // Every entry also repeats the batch ringtone, but restore reads the ringtone from
                // its own key and never from these entries.
                scheduleArray.put(JSONObject().apply { put("ts", ts); put("name", pName); put("ringtone", ringtoneType) })
            }
            // The file and keys written here are the ones loadPrayerTimestamps and
            // restoreAdhanAlarms read back, so renaming either side breaks restore.
            val prefs = context.getSharedPreferences("adhan_schedule", Context.MODE_PRIVATE)
            // This stores every timestamp, including ones already past. Restore relies on the
            // past-time check in the scheduling loop to skip them again. apply() writes
            // asynchronously.
            prefs.edit().putString("batch_prayer_schedule", scheduleArray.toString()).putString("batch_ringtone_type", ringtoneType).apply()
            Log.d("AlarmScheduler", "[Persist] 保存了 ${timestamps.size} 个闹钟的排期数据")
        } catch (e: Exception) { Log.e("AlarmScheduler", "[Persist] 保存失败: ${e.message}") }

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // canScheduleExactAlarms exists only from Android 12, hence the version guard. Below that,
        // exact alarms need no grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // This only logs. Without the permission each alarm below falls back to an inexact one.
            when { !alarmManager.canScheduleExactAlarms() -> Log.w("AlarmScheduler", "[Scheduler] 无 SCHEDULE_EXACT_ALARM 权限") else -> Log.d("AlarmScheduler", "[Scheduler] 精确闹钟权限已授予") }
        }
        // now is read once before the loop, so a timestamp that passes while the loop runs is
        // still registered, and AlarmManager fires an alarm set in the past right away.
        val now = System.currentTimeMillis()
        // When requestCodes is non-empty it must have at least as many entries as timestamps, or
        // the index lookup throws. toInt keeps only the low 32 bits. An empty requestCodes gives
        // codes 1000, 1001, 1002 and so on.
        timestamps.forEachIndexed { index, triggerAt ->
            val reqCode = if (requestCodes.isNotEmpty()) requestCodes[index].toInt() else index + 1000
            // 先取消同一 requestCode 下已注册的闹钟
            // PendingIntent matching ignores extras, so this lookup finds an existing alarm by
            // receiver class and requestCode alone. With FLAG_NO_CREATE it returns null when none
            // exists, and nothing is cancelled.
            val cancelIntent = Intent(context, AdhanAlarmReceiver::class.java).apply { putExtra("alarm_index", reqCode) }
            val cancelPendingIntent = PendingIntent.getBroadcast(context, reqCode, cancelIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
            // Both the alarm and the PendingIntent token are cancelled, so the getBroadcast below
            // creates a new PendingIntent instead of reusing this cancelled one.
            cancelPendingIntent?.let { alarmManager.cancel(it); it.cancel(); Log.d("AlarmScheduler", "[Scheduler] 取消闹钟 requestCode=$reqCode 成功") }
            // The cancel above runs before this check, so a past timestamp still clears any alarm
            // already registered under its requestCode.
            if (triggerAt <= now) { Log.w("AlarmScheduler", "[Scheduler] 闹钟 $index 时间已过 (${formatTime(triggerAt)}, 当前: ${formatTime(now)}), 跳过"); return@forEachIndexed }
            // alarm_index carries the position in this batch, not reqCode.
            val showIntent = Intent(context, AdhanAlarmReceiver::class.java).apply { putExtra("prayer_time", triggerAt); putExtra("alarm_index", index); putExtra("ringtone_type", ringtoneType); putExtra("prayer_name", if (index in prayerNames.indices) prayerNames[index] else "") }
            // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so rescheduling
            // a requestCode carries the new time and name.
            val showPendingIntent = PendingIntent.getBroadcast(context, reqCode, showIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // setAlarmClock catches only SecurityException. Any other exception escapes this loop,
            // and the rest of the batch is then not registered.
            setAlarmClock(context, alarmManager, triggerAt, showPendingIntent)
            Log.d("AlarmScheduler", "[Scheduler] 闹钟 #$reqCode → ${formatTime(triggerAt)}")
        }
        Log.d("AlarmScheduler", "[Scheduler] scheduleBatchPrayerTimes 完成")
    }

    /**
     * Sets an alarm clock that fires operation; tapping its entry in the system clock UI opens the
     * app. Without the exact alarm permission it falls back to an inexact alarm.
     */
    fun setAlarmClock(context: Context, alarmManager: AlarmManager, triggerAt: Long, operation: PendingIntent) {
        // Request code 0 and no extras, so every alarm clock shares this one PendingIntent to
        // MainActivity. It is the show-intent of AlarmClockInfo, not what fires at triggerAt.
        val openApp = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        try {
            alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, openApp), operation)
        } catch (e: SecurityException) {
            Log.w("AlarmScheduler", "[Scheduler] 无精确闹钟权限，改用非精确闹钟: ${e.message}")
            // RTC_WAKEUP reads triggerAt as wall-clock milliseconds and wakes the device. This
            // form may be delayed and shows no alarm clock entry.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, operation)
        }
    }

    /**
     * Feeding the batch back through scheduleBatchPrayerTimes also writes it to storage again,
     * with the same times, names and ringtone.
     */
    fun restoreAdhanAlarms(context: Context) {
        val restoredList = loadPrayerTimestamps(context)

        val confPrefs = context.getSharedPreferences("adhan_schedule", Context.MODE_PRIVATE)
        // Names come from the same stored array as the timestamps and line up by index. On a parse
        // error both lists come back empty, so no restore runs.
        val namesList = confPrefs.getString("batch_prayer_schedule", null)?.let { json ->
            try { val array = JSONArray(json); (0 until array.length()).map { array.getJSONObject(it).optString("name", "") } } catch (_: Exception) { emptyList() }
        } ?: emptyList()
        // The default is given twice because getString is typed nullable in Kotlin even when a
        // non-null default is passed.
        val ringtone = confPrefs.getString("batch_ringtone_type", "adhan_mecca.mp3") ?: "adhan_mecca.mp3"
        Log.d("AlarmScheduler", "[Boot] 恢复: ${restoredList.size} 个闹钟, ringtone=$ringtone")
        // No requestCodes are passed here, so restored alarms always use index + 1000 as their
        // codes, whatever codes the original call used.
        if (restoredList.isNotEmpty()) scheduleBatchPrayerTimes(context, restoredList, ringtone, namesList) else Log.w("AlarmScheduler", "[Boot] 持久化数据为空，跳过恢复")
    }

    /**
     * Yields (taskId, triggerTime, taskName) triples in stored order. A missing key returns an
     * empty list without logging; corrupt data logs and returns empty.
     */
    fun loadWirdTasks(context: Context): List<Triple<Int, Long, String>> {
        val prefs = context.getSharedPreferences("wird_task_schedule", Context.MODE_PRIVATE)
        val json = prefs.getString("wird_task_schedule_data", null) ?: return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { i ->
                val obj = array.getJSONObject(i)
                // getInt, getLong and getString throw on a missing or mistyped key. One bad entry
                // makes the whole list empty, not partial.
                Triple(obj.getInt("taskId"), obj.getLong("triggerTime"), obj.getString("taskName"))
            }
        } catch (e: Exception) { Log.e("WirdTaskScheduler", "[Persist] 解析失败: ${e.message}"); emptyList() }
    }

    /**
     * Replaces the whole stored list with tasks, so an empty list is stored as an empty JSON
     * array, not removed. Every caller shown wraps this call in a catch.
     */
    @Throws(JSONException::class)
    fun saveWirdTasks(context: Context, tasks: List<Triple<Int, Long, String>>) {
        val scheduleArray = JSONArray()
        tasks.forEach { task ->
            scheduleArray.put(JSONObject().apply { put("taskId", task.first); put("triggerTime", task.second); put("taskName", task.third) })
        }
        // This is the same file and key that loadWirdTasks reads, so both sides must change
        // together.
        val prefs = context.getSharedPreferences("wird_task_schedule", Context.MODE_PRIVATE)
        // apply() writes to disk later but updates the in-memory preferences at once, so a
        // loadWirdTasks right after sees this list. restoreWirdAlarms relies on that between its
        // calls.
        prefs.edit().putString("wird_task_schedule_data", scheduleArray.toString()).apply()
    }

    /**
     * Only the times are returned. restoreAdhanAlarms reads the names from the same key on its
     * own.
     */
    fun loadPrayerTimestamps(context: Context): List<Long> {
        val prefs = context.getSharedPreferences("adhan_schedule", Context.MODE_PRIVATE)
        val json = prefs.getString("batch_prayer_schedule", null) ?: return emptyList()
        return try {
            // optLong gives 0 for a missing or non-numeric ts, and the scheduling loop then skips
            // that entry as past.
            val array = JSONArray(json)
            (0 until array.length()).map { i -> array.getJSONObject(i).optLong("ts", 0L) }
        } catch (e: Exception) { Log.e("AlarmScheduler", "[Persist] 解析排期数据失败: ${e.message}"); emptyList() }
    }

    /**
     * Registers first and stores second. If storing fails, the alarm still fires but is absent
     * from the list that restoreWirdAlarms replays.
     */
    fun scheduleWirdTask(context: Context, taskId: Int, triggerTime: Long, taskName: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Unlike the adhan intents, these extras carry no trigger time; the receiver gets only the
        // id and the name.
        val intent = Intent(context, WirdTaskAlarmReceiver::class.java).apply { putExtra("task_id", taskId); putExtra("task_name", taskName) }
        // taskId is the requestCode, so scheduling the same task again replaces its earlier alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // Fires at the exact time even in Doze idle; without the exact alarm permission it falls
        // back to an inexact alarm.
        try {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
        } catch (e: SecurityException) {
            Log.w("WirdTaskScheduler", "[Scheduler] 无精确闹钟权限，改用非精确闹钟: ${e.message}")
            // The fallback keeps RTC_WAKEUP and the same PendingIntent, so it still replaces any
            // earlier alarm for this taskId.
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent)
        }
        try {
            // A corrupt stored list reads as empty here, so the save below replaces it with just
            // this task.
            val existing = loadWirdTasks(context)
            // Each taskId is kept at most once. The new entry goes to the end of the list.
            val updated = existing.filterNot { it.first == taskId } + Triple(taskId, triggerTime, taskName)
            // Example: stored [(1, t1, a), (2, t2, b)] and a new (1, t3, c) give [(2, t2, b), (1,
            // t3, c)].
            saveWirdTasks(context, updated)
        } catch (e: Exception) {
            Log.e("WirdTaskScheduler", "[Persist] 保存失败: ${e.message}")
        }
        Log.d("WirdTaskScheduler", "[Scheduler] 功课闹钟已注册: taskId=$taskId, triggerTime=$triggerTime, taskName=$taskName")
    }

    /**
     * Walks the list loaded once at the start. Each removeWirdTask or scheduleWirdTask call
     * rewrites storage, and a rescheduled task moves to the end. So [A, B, C] with B expired ends
     * as [A, C], with the order kept.
     */
    fun restoreWirdAlarms(context: Context) {
        val tasks = loadWirdTasks(context)
        if (tasks.isEmpty()) { Log.d("WirdTaskScheduler", "[Boot] 无待恢复的功课闹钟"); return }
        Log.d("WirdTaskScheduler", "[Boot] 恢复 ${tasks.size} 个功课闹钟")
        tasks.forEach { task ->
            val (taskId, triggerTime, taskName) = task
            // The current time is read for each task. Expired tasks are dropped from storage, not
            // fired late.
            if (triggerTime <= System.currentTimeMillis()) {
                // Expired entries are removed one at a time, each through a full load and save.
                Log.w("WirdTaskScheduler", "[Boot] 跳过已过期闹钟: taskId=$taskId")
                removeWirdTask(context, taskId)
            } else scheduleWirdTask(context, taskId, triggerTime, taskName)
        }
    }

    /**
     * An unknown taskId rewrites the list unchanged. Only the stored entry goes; any alarm
     * registered under taskId stays with AlarmManager.
     */
    fun removeWirdTask(context: Context, taskId: Int) {
        // If saving throws, the stored list stays as it was.
        try { saveWirdTasks(context, loadWirdTasks(context).filterNot { it.first == taskId }) } catch (e: Exception) { Log.e("WirdTaskScheduler", "[Persist] 移除失败: ${e.message}") }
    }

    fun formatTime(timeMillis: Long): String {
        // A new formatter on every call avoids sharing a SimpleDateFormat across threads. Output
        // uses the default time zone.
        val sdf = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        return sdf.format(Date(timeMillis))
    }

    // ==================== OEM 权限设置 ====================

    val oemBrandKeywords = arrayOf(
        "xiaomi", "mi", "redmi", "poco",
        "huawei", "honor",
        "oppo", "realme", "coloros",
        "vivo", "bbk", "iqoo",
        "oneplus",
        "meizu",
        "lenovo", "motorola",
        "smartisan",
        "deltainno",
        "zte", "nubia",
        "letv",
        "gionee",
        "amigo",
        "coolpad",
    )

    /** 跳转到应用详情页 */
    fun openAppSettings(context: Context) {
        // The package: URI aims the details screen at this app's own package.
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:${context.packageName}")
                // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as a
                // receiver.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            // startActivity throws ActivityNotFoundException when nothing handles the intent, and
            // that sends control to the general settings fallback.
            context.startActivity(intent)
        } catch (_: Exception) {
            // Falls back to the general settings screen. If that also fails, nothing is shown.
            try {
                // Opens the top-level settings screen, which is not specific to this app, with the
                // same new-task flag.
                val intent = Intent(Settings.ACTION_SETTINGS).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                context.startActivity(intent)
            } catch (_: Exception) {}
        }
    }

    /** 跳转到 Android 14+ 全屏通知设置（SDK < 34 直接跳应用详情页） */
    fun requestFullScreenIntentPermission(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                // No FLAG_ACTIVITY_NEW_TASK is set here. Any exception from startActivity drops
                // through to openAppSettings.
                val intent = Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
                // When context is not an Activity, starting without FLAG_ACTIVITY_NEW_TASK throws,
                // so from such a context this route falls to openAppSettings.
                context.startActivity(intent)
            } catch (_: Exception) {
                openAppSettings(context)
            }
        } else {
            openAppSettings(context)
        }
    }

    /** 跳转到 OEM 应用权限设置页，失败时跳应用详情页 */
    fun openAutoStartSettings(context: Context) {
        // lowercase() is locale-independent, so the contains tests are case-insensitive whatever
        // the device locale.
        val brand = Build.MANUFACTURER.trim().lowercase()
        var launched = false
        // The first matching branch wins, so order decides names that match more than one test.
        // contains("mi") matches any manufacturer string holding those two letters.
        when {
            // Both tries use the same editor action and differ only in extras. The uid comes from
            // this app's ApplicationInfo.
            brand.contains("xiaomi") || brand.contains("mi") -> {
                // MIUI 权限编辑页
                try {
                    val intent = Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                        putExtra("extra_package_uid", context.applicationInfo.uid)
                        putExtra("extra_pkgname", context.packageName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    launched = true
                } catch (_: Exception) {
                    // This retries the same action without the uid extra.
                    try {
                        val intent = Intent("miui.intent.action.APP_PERM_EDITOR").apply {
                            putExtra("extra_pkgname", context.packageName)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(intent)
                        launched = true
                    } catch (_: Exception) {}
                }
            }
            brand.contains("huawei") || brand.contains("honor") -> {
                // 华为/荣耀：系统管家
                try {
                    // An explicit ComponentName bypasses intent resolution, so startActivity
                    // throws when that package or activity is absent on the device, and the next
                    // route runs.
                    val intent = Intent().apply {
                        component = ComponentName(
                            "com.huawei.systemmanager",
                            "com.huawei.systemmanager.appcontrol.activity.AppPermissionActivity"
                        )
                        putExtra("package_name", context.packageName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    launched = true
                } catch (_: Exception) {
                    // The fallback uses an action string, so it resolves to whatever activity
                    // declares that action.
                    try {
                        val intent = Intent("com.huawei.systemmanager.action.START_APP_PERMISSION").apply {
                            putExtra("package_name", context.packageName)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(intent)
                        launched = true
                    } catch (_: Exception) {}
                }
            }
            // Three routes nest through the catches: two explicit components under different
            // packages, then a bare action. Each runs only if every earlier one threw.
            brand.contains("oppo") || brand.contains("realme") || brand.contains("coloros") -> {
                // OPPO/Realme：安全中心多路由降级
                try {
                    val intent = Intent().apply {
                        component = ComponentName(
                            "com.coloros.safecenter",
                            "com.coloros.safecenter.permission.singlepermission.SinglePermissionActivity"
                        )
                        putExtra("package_name", context.packageName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    launched = true
                } catch (_: Exception) {
                    try {
                        val intent = Intent().apply {
                            component = ComponentName(
                                "com.oppo.safe",
                                "com.oppo.safe.permission.singlepermission.SinglePermissionActivity"
                            )
                            putExtra("package_name", context.packageName)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(intent)
                        launched = true
                    } catch (_: Exception) {
                        try {
                            // This is the last route, a bare action; if it also throws, launched
                            // stays false.
                            val intent = Intent("com.coloros.safecenter.permission.singlepermission").apply {
                                putExtra("package_name", context.packageName)
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            }
                            context.startActivity(intent)
                            launched = true
                        } catch (_: Exception) {}
                    }
                }
            }
            // Same two-step shape as the branch above: an explicit component first, then an
            // action.
            brand.contains("vivo") || brand.contains("bbk") -> {
                // vivo：安全中心
                try {
                    val intent = Intent().apply {
                        component = ComponentName(
                            "com.vivo.safecenter",
                            "com.vivo.safecenter.permission.singlepermission.SinglePermissionActivity"
                        )
                        putExtra("package_name", context.packageName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    launched = true
                } catch (_: Exception) {
                    try {
                        val intent = Intent("com.vivo.safecenter.permission.singlepermission").apply {
                            putExtra("package_name", context.packageName)
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        context.startActivity(intent)
                        launched = true
                    } catch (_: Exception) {}
                }
            }
            // One route and no inner fallback. If it throws, launched stays false and
            // openAppSettings runs after the when.
            brand.contains("oneplus") -> {
                // OnePlus
                try {
                    val intent = Intent("com.oneplus.security.action.APP_PERMISSION").apply {
                        putExtra("package_name", context.packageName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    launched = true
                } catch (_: Exception) {}
            }
            // This route passes the package name under the package extra, not the package_name
            // used by the other branches.
            brand.contains("samsung") -> {
                // Samsung：应用权限
                try {
                    val intent = Intent().apply {
                        component = ComponentName(
                            "com.android.settings",
                            "com.android.settings.Settings\$AppOpsSummaryActivity"
                        )
                        putExtra("package", context.packageName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    launched = true
                } catch (_: Exception) {}
            }
            brand.contains("meizu") -> {
                // Flyme：安全中心
                try {
                    val intent = Intent("com.meizu.safe.action.SHOW_APPPERMISSION").apply {
                        putExtra("package_name", context.packageName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    launched = true
                } catch (_: Exception) {}
            }
            brand.contains("lenovo") || brand.contains("motorola") -> {
                // 联想/摩托罗拉
                try {
                    val intent = Intent("com.lenovo.security.action.APP_PERMISSION").apply {
                        putExtra("package_name", context.packageName)
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    context.startActivity(intent)
                    launched = true
                } catch (_: Exception) {}
            }
            // 其余品牌直接跳应用详情页
        }
        // launched becomes true only after startActivity returns without throwing. Brands with no
        // branch, and branches whose routes all failed, end up on the app details page.
        if (!launched) openAppSettings(context)
    }
}
