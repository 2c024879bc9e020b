/*
 * Turns a reminder alarm broadcast into a notification that opens MainActivity, then removes the
 * reminder's stored entry through ProgramReminderManager.consume.
 */
package fm.three20.android.reminders

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import fm.three20.android.MainActivity
import fm.three20.android.R

class ProgramReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with another action or without a key are ignored; a missing title or lead
        // time falls back to defaults.
        if (intent.action != ProgramReminderManager.ACTION_REMINDER) return
        val key = intent.getStringExtra(ProgramReminderManager.EXTRA_KEY) ?: return
        val title = intent.getStringExtra(ProgramReminderManager.EXTRA_TITLE) ?: "320 FM"
        val leadMinutes = intent.getIntExtra(ProgramReminderManager.EXTRA_LEAD_MINUTES, 15)
        val manager = context.getSystemService(NotificationManager::class.java)
        ProgramReminderNotifications.ensureChannel(context)
        val content = PendingIntent.getActivity(
            context,
            320,
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, ProgramReminderNotifications.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_320)
            .setContentTitle("320 FM · Erinnerung")
            .setContentText("$title beginnt in $leadMinutes Minuten.")
            .setCategory(Notification.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(content)
            .build()
        // The id uses the same masked hash as the alarm's request code, so a repeated broadcast
        // for one key replaces its notification instead of adding another.
        manager.notify(key.hashCode() and Int.MAX_VALUE, notification)
        // Removing the entry keeps rescheduleAll from arming this reminder again.
        ProgramReminderManager(context).consume(key)
    }
}
