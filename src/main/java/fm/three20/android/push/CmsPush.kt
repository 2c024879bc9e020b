/*
 * Keeps push state in one private preferences file under the keys enabled, registered and status,
 * which the messaging service and worker share. setEnabled writes the new setting before calling
 * sync. This lets the worker, which sync enqueues under a single unique name, read the latest
 * value. The notification channel is created on demand whenever permission is checked.
 */
package fm.three20.android.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import java.util.concurrent.TimeUnit

/** Owns the Android editorial notification channel and FCM subscription state. */
object CmsPush {
    const val CHANNEL_ID = "cms_editorial"
    const val TOPIC = "320fm-editorial-v1"
    const val PREFERENCES = "cms_push"
    /**
     * Both extras are put on the launch intent by CmsMessagingService.
     */
    const val EXTRA_DESTINATION = "cms_push_destination"
    const val EXTRA_MESSAGE_ID = "cms_push_message_id"

    /**
     * The messaging service also stores its seen:<id> markers in this same file.
     */
    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Defaults to false, so push stays off until setEnabled(true) is called.
     */
    fun enabled(context: Context): Boolean = preferences(context).getBoolean("enabled", false)

    /**
     * Any ConnectionResult other than SUCCESS counts as unavailable.
     */
    fun available(context: Context): Boolean =
        GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS

    /**
     * Creating a channel with an existing id does not reset the importance the user chose, so this
     * can run on every check.
     */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Mitteilungen von 320 FM",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Neuigkeiten und Hinweise aus der 320-FM-Redaktion"
        }
        manager.createNotificationChannel(channel)
    }

    fun notificationsAllowed(context: Context): Boolean {
        ensureChannel(context)
        val manager = context.getSystemService(NotificationManager::class.java)
        // The channel must also exist and not be set to IMPORTANCE_NONE; the app-level switch
        // alone is not enough.
        return NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            manager.getNotificationChannel(CHANNEL_ID).importance != NotificationManager.IMPORTANCE_NONE
    }

    /**
     * Status goes back to pending until the worker reports a result, and disabling also clears
     * posted editorial notifications. Disabling a device that was never registered runs no worker,
     * so it is inactive at once.
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        preferences(context).edit()
            .putBoolean("enabled", enabled)
            .putString("status", if (enabled || preferences(context).getBoolean("registered", false)) "pending" else "inactive")
            .apply()
        if (!enabled) {
            val manager = context.getSystemService(NotificationManager::class.java)
            // Only notifications on the editorial channel are cancelled, by the tag and id they
            // were posted with.
            manager.activeNotifications
                .filter { it.notification.channelId == CHANNEL_ID }
                .forEach { manager.cancel(it.tag, it.id) }
        }
        sync(context)
    }

    fun sync(context: Context) {
        val current = preferences(context)
        // When push is neither enabled nor registered, there is nothing to subscribe or
        // unsubscribe, so no work is queued.
        if (!enabled(context) && !current.getBoolean("registered", false)) return
        // The work runs only with a network connection and retries with exponential backoff
        // starting at 30 seconds.
        val work = OneTimeWorkRequestBuilder<CmsPushSubscriptionWorker>()
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context).enqueueUniqueWork(
            "cms-push-subscription",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            work,
        )
    }

    /**
     * An existing FirebaseApp is reused. Otherwise initializeApp returns null when no
     * configuration is found.
     */
    fun initialize(context: Context): Boolean =
        FirebaseApp.getApps(context).isNotEmpty() || FirebaseApp.initializeApp(context) != null
}
