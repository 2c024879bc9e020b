/*
 * Runs under WorkManager to bring the FCM topic subscription in line with the current setting and
 * notification permission. It records the outcome in the shared status preference. Any change made
 * during a run triggers another sync.
 */
package fm.three20.android.push

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

class CmsPushSubscriptionWorker(
    context: Context,
    parameters: WorkerParameters,
) : Worker(context, parameters) {
    override fun doWork(): Result {
        val context = applicationContext
        val preferences = CmsPush.preferences(context)
        // Missing Play services or Firebase configuration fails without retry.
        if (!CmsPush.available(context) || !CmsPush.initialize(context)) {
            preferences.edit().putString("status", "unavailable").apply()
            return Result.failure()
        }
        return try {
            val messaging = FirebaseMessaging.getInstance()
            val desiredEnabled = CmsPush.enabled(context) && CmsPush.notificationsAllowed(context)
            if (desiredEnabled) {
                // registered is set before subscribing, so a later disable still unsubscribes even
                // if this subscribe fails.
                preferences.edit().putBoolean("registered", true).apply()
                messaging.isAutoInitEnabled = true
                // Tasks.await throws on task failure or a 30-second timeout, which is handled by
                // the catch block.
                Tasks.await(messaging.subscribeToTopic(CmsPush.TOPIC), 30, TimeUnit.SECONDS)
            } else {
                messaging.isAutoInitEnabled = false
                if (preferences.getBoolean("registered", false)) {
                    Tasks.await(messaging.unsubscribeFromTopic(CmsPush.TOPIC), 30, TimeUnit.SECONDS)
                    Tasks.await(messaging.deleteToken(), 30, TimeUnit.SECONDS)
                    // registered is cleared only after both the unsubscribe and the token deletion
                    // succeed.
                    preferences.edit().putBoolean("registered", false).apply()
                }
            }
            preferences.edit().putString("status", if (desiredEnabled) "active" else "inactive").apply()
            // The setting may have changed while this run was in progress.
            if (desiredEnabled != (CmsPush.enabled(context) && CmsPush.notificationsAllowed(context))) {
                CmsPush.sync(context)
            }
            Result.success()
        } catch (e: Exception) {
            // runAttemptCount starts at 0, so attempts 0 to 4 retry and the sixth run ends with
            // "error".
            preferences.edit().putString("status", if (runAttemptCount < 5) "pending" else "error").apply()
            if (runAttemptCount < 5) Result.retry() else Result.failure()
        }
    }
}
