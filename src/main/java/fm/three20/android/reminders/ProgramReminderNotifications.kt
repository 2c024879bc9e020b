/*
 * Creates the high-importance reminder channel on first use and answers whether a reminder
 * notification would actually be shown.
 */
package fm.three20.android.reminders

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object ProgramReminderNotifications {
    const val CHANNEL_ID = "program_reminders"

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        // Returns early once the channel exists, so the name and description are only set when the
        // channel is created.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Programmerinnerungen",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Erinnerungen an bevorstehende Sendungen auf 320 FM"
            },
        )
    }

    /**
     * Any one check can veto: a missing notification permission on Android 13 and later,
     * notifications turned off for the app, or the channel set to no importance; the channel is
     * created first so the last check can read it.
     */
    fun areEnabled(context: Context): Boolean {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return false
        ensureChannel(context)
        return manager.getNotificationChannel(CHANNEL_ID)?.importance != NotificationManager.IMPORTANCE_NONE
    }
}
