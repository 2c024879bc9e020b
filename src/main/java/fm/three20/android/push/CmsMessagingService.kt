/*
 * Receives FCM messages and turns valid editorial payloads into notifications that open
 * MainActivity at the payload's destination. A message is shown only if push is enabled,
 * notifications are allowed and its id has not been seen. After posting, the id is stored as a
 * seen marker in the shared CmsPush preferences. Old markers are pruned at the same time.
 */
package fm.three20.android.push

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import fm.three20.android.MainActivity
import fm.three20.android.R

class CmsMessagingService : FirebaseMessagingService() {
    /**
     * sync enqueues the subscription worker only when push is enabled or the device is still
     * registered.
     */
    override fun onNewToken(token: String) {
        CmsPush.sync(this)
    }

    override fun onMessageReceived(remote: RemoteMessage) {
        // notificationsAllowed also creates the channel if it does not exist.
        if (!CmsPush.enabled(this) || !CmsPush.notificationsAllowed(this)) return
        val message = CmsPushMessage.parse(remote.data) ?: return
        val preferences = CmsPush.preferences(this)
        val now = System.currentTimeMillis()
        val duplicateKey = "seen:${message.id}"
        // A redelivered message with the same id is dropped here.
        if (preferences.contains(duplicateKey)) return

        val launch = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // A distinct data URI per message makes each intent differ under Intent.filterEquals.
            // With request code 0 and FLAG_UPDATE_CURRENT, pending intents for different messages
            // therefore keep their own extras.
            data = Uri.parse("320fm://notification/${message.id}")
            putExtra(CmsPush.EXTRA_DESTINATION, message.destination)
            putExtra(CmsPush.EXTRA_MESSAGE_ID, message.id)
        }
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, CmsPush.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_320)
            .setContentTitle(message.title)
            .setContentText(message.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message.body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        try {
            // The tag is the message id and the id is 0, so a repost of the same id replaces the
            // notification. The seen marker is written only after notify returns, so a
            // SecurityException leaves the message unmarked.
            NotificationManagerCompat.from(this).notify(message.id, 0, notification)
            val editor = preferences.edit()
            // Drop seen markers older than two days.
            preferences.all
                .filterKeys { it.startsWith("seen:") }
                .filterValues { (it as? Long ?: 0L) < now - 172_800_000 }
                .keys
                .forEach(editor::remove)
            editor.putLong(duplicateKey, now).apply()
        } catch (e: SecurityException) {
            // Posting is not permitted; the message is dropped.
        }
    }
}
