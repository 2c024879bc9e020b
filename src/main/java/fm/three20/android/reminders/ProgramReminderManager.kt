/*
 * Schedules one-off program reminders through AlarmManager and keeps each one as a JSON entry in
 * private SharedPreferences, so it can be armed again or cleaned up later. schedule builds a
 * ReminderRecord, arms a broadcast PendingIntent at the start time minus the lead minutes, and
 * stores the record under a prefixed key. cancel and pruneExpired undo both the alarm and the
 * stored entry. When the alarm fires, ProgramReminderReceiver calls consume to drop the entry, and
 * rescheduleAll arms every stored entry whose trigger time is still ahead. Exact alarms are used
 * when permitted; otherwise an inexact alarm is set and this is reported through ScheduleResult.
 */
package fm.three20.android.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.provider.Settings
import fm.three20.android.data.ProgramItem
import java.time.OffsetDateTime
import org.json.JSONObject

class ProgramReminderManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val alarmManager = appContext.getSystemService(AlarmManager::class.java)

    data class ScheduleResult(val scheduled: Boolean, val exact: Boolean, val notificationsEnabled: Boolean) {
        // True when an alarm was set but the user should still grant exact-alarm access or turn
        // notifications on; a failed schedule never needs setup.
        val needsSetup: Boolean get() = scheduled && (!exact || !notificationsEnabled)
        companion object {
            val NOT_SCHEDULED = ScheduleResult(false, false, false)
        }
    }

    /**
     * Returns the lead time of the stored reminder for this item, or null when nothing is stored
     * or its JSON cannot be read.
     */
    fun getLeadMinutes(item: ProgramItem): Int? {
        val raw = prefs.getString(storageKey(item), null) ?: return null
        return parseRecord(raw)?.leadMinutes
    }

    /**
     * Example: a program starting at 20:00 with a 30-minute lead triggers at 19:30, so at 19:40
     * this is false; a missing or unparseable start is false too.
     */
    fun canSchedule(item: ProgramItem, leadMinutes: Int): Boolean {
        val startMillis = parseStart(item.startsAt) ?: return false
        return startMillis - leadMinutes * 60_000L > System.currentTimeMillis()
    }

    /**
     * With 20 minutes left before the start only the 15-minute lead qualifies; with 10 minutes
     * left none does.
     */
    fun canScheduleAny(item: ProgramItem): Boolean {
        return SUPPORTED_LEAD_MINUTES.any { canSchedule(item, it) }
    }

    fun schedule(item: ProgramItem, leadMinutes: Int): ScheduleResult {
        // Unsupported lead times, missing or unparseable starts and trigger times already past all
        // return NOT_SCHEDULED without touching alarms or storage.
        if (leadMinutes !in SUPPORTED_LEAD_MINUTES) return ScheduleResult.NOT_SCHEDULED
        val triggerAt = parseStart(item.startsAt)
            ?.minus(leadMinutes * 60_000L)
            ?.takeIf { it > System.currentTimeMillis() }
            ?: return ScheduleResult.NOT_SCHEDULED

        val record = ReminderRecord(
            key = reminderKey(item),
            title = item.showName ?: item.title,
            startsAt = item.startsAt ?: return ScheduleResult.NOT_SCHEDULED,
            leadMinutes = leadMinutes,
        )
        // The alarm is armed before the record is written; scheduling the same item again with
        // another lead time replaces the earlier alarm and overwrites its stored entry.
        val exact = scheduleRecord(record, triggerAt)
        prefs.edit().putString(storageKey(item), toJson(record).toString()).apply()
        return ScheduleResult(
            scheduled = true,
            exact = exact,
            notificationsEnabled = ProgramReminderNotifications.areEnabled(appContext),
        )
    }

    fun cancel(item: ProgramItem) {
        val key = reminderKey(item)
        // A PendingIntent built without extras still matches the armed one, because matching looks
        // at action, component and request code, not at extras.
        alarmManager.cancel(pendingIntent(key, null))
        prefs.edit().remove(storageKey(item)).apply()
    }

    /**
     * Takes the bare reminder key carried in the broadcast, not the prefixed storage key.
     */
    fun consume(key: String) {
        prefs.edit().remove("${PREF_PREFIX}$key").apply()
    }

    fun hasExactAlarmAccess(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
    }

    fun notificationsEnabled(): Boolean {
        return ProgramReminderNotifications.areEnabled(appContext)
    }

    fun exactAlarmSettingsIntent(): Intent? {
        // Returns null below Android 12 or when access is already granted, so callers only open
        // the settings screen when it is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || hasExactAlarmAccess()) return null
        return Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:${appContext.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    fun notificationSettingsIntent(): Intent {
        return Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Edits are gathered in one editor and applied once after the loop: unreadable entries and
     * entries whose trigger time has passed are removed, and future ones get their alarm armed
     * again.
     */
    fun rescheduleAll() {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        prefs.all.forEach { (storedKey, rawValue) ->
            if (!storedKey.startsWith(PREF_PREFIX)) return@forEach
            val record = (rawValue as? String)?.let(::parseRecord)
            if (record == null) {
                editor.remove(storedKey)
                return@forEach
            }
            val triggerAt = parseStart(record.startsAt)?.minus(record.leadMinutes * 60_000L)
            if (triggerAt == null || triggerAt <= now) {
                editor.remove(storedKey)
            } else {
                scheduleRecord(record, triggerAt)
            }
        }
        editor.apply()
    }

    /**
     * Unlike rescheduleAll, this compares against the start time rather than the trigger time, and
     * it cancels the alarm of any removed entry whose record can be read.
     */
    fun pruneExpired() {
        val now = System.currentTimeMillis()
        val editor = prefs.edit()
        prefs.all.forEach { (storedKey, rawValue) ->
            if (!storedKey.startsWith(PREF_PREFIX)) return@forEach
            val record = (rawValue as? String)?.let(::parseRecord)
            // Entries are kept until the program itself has started
            val startMillis = record?.let { parseStart(it.startsAt) }
            if (startMillis == null || startMillis <= now) {
                record?.let { alarmManager.cancel(pendingIntent(it.key, null)) }
                editor.remove(storedKey)
            }
        }
        editor.apply()
    }

    /**
     * Returns true only when an exact alarm was set; any exception from the exact call falls
     * through to the inexact alarm and returns false.
     */
    private fun scheduleRecord(record: ReminderRecord, triggerAt: Long): Boolean {
        val pendingIntent = pendingIntent(record.key, record)
        if (hasExactAlarmAccess()) {
            val exactScheduled = runCatching {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            }.isSuccess
            if (exactScheduled) return true
        }
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
        return false
    }

    /**
     * Passing null gives a matching handle for cancellation; a record adds the title, start and
     * lead time that the receiver reads.
     */
    private fun pendingIntent(key: String, record: ReminderRecord?): PendingIntent {
        val intent = Intent(appContext, ProgramReminderReceiver::class.java)
            .setAction(ACTION_REMINDER)
            .putExtra(EXTRA_KEY, key)
        record?.let {
            intent.putExtra(EXTRA_TITLE, it.title)
            intent.putExtra(EXTRA_STARTS_AT, it.startsAt)
            intent.putExtra(EXTRA_LEAD_MINUTES, it.leadMinutes)
        }
        return PendingIntent.getBroadcast(
            appContext,
            requestCode(key),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun reminderKey(item: ProgramItem): String {
        // Joins id, start and name with a pipe; an item with id 42, no start and title News gives
        // "42||News".
        return listOf(item.id.toString(), item.startsAt.orEmpty(), item.showName ?: item.title)
            .joinToString("|")
    }

    private fun storageKey(item: ProgramItem): String = "${PREF_PREFIX}${reminderKey(item)}"

    /**
     * Masks the sign bit so the code is never negative, e.g. a hash of -5 becomes 2147483643; the
     * receiver derives its notification id the same way.
     */
    private fun requestCode(key: String): Int = key.hashCode() and Int.MAX_VALUE

    /**
     * Any missing field or malformed JSON yields null instead of throwing.
     */
    private fun parseRecord(raw: String): ReminderRecord? {
        return runCatching {
            val json = JSONObject(raw)
            ReminderRecord(
                key = json.getString("key"),
                title = json.getString("title"),
                startsAt = json.getString("starts_at"),
                leadMinutes = json.getInt("lead_minutes"),
            )
        }.getOrNull()
    }

    private fun toJson(record: ReminderRecord): JSONObject {
        return JSONObject()
            .put("key", record.key)
            .put("title", record.title)
            .put("starts_at", record.startsAt)
            .put("lead_minutes", record.leadMinutes)
    }

    /**
     * Expects an ISO-8601 time with an offset; null, blank or unparseable values give null.
     */
    private fun parseStart(value: String?): Long? {
        if (value.isNullOrBlank()) return null
        return runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
    }

    private data class ReminderRecord(
        val key: String,
        val title: String,
        val startsAt: String,
        val leadMinutes: Int,
    )

    companion object {
        const val ACTION_REMINDER = "fm.three20.android.action.PROGRAM_REMINDER"
        const val EXTRA_KEY = "reminder_key"
        const val EXTRA_TITLE = "reminder_title"
        const val EXTRA_STARTS_AT = "reminder_starts_at"
        const val EXTRA_LEAD_MINUTES = "reminder_lead_minutes"

        /**
         * schedule rejects any other lead time.
         */
        val SUPPORTED_LEAD_MINUTES = listOf(15, 30, 60)
        private const val PREFS_NAME = "program_reminders"
        private const val PREF_PREFIX = "reminder."
    }
}
