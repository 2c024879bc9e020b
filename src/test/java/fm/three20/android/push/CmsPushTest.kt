/*
 * Checks CmsMessagingService and CmsPush: when a push message turns into a notification, that
 * repeats of the same message id stay silent, that bad payloads or disabled push post nothing, and
 * that enabling push runs the subscription worker. Tests that touch WorkManager must call
 * startWorkManager first, because its static singletons survive between Robolectric tests. The
 * notification test then opens MainActivity with a bound PlaybackService and hands it the
 * notification's intent, checking that it switches from the Live tab to the program tab.
 */
package fm.three20.android.push

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import fm.three20.android.MainActivity
import fm.three20.android.composeTexts
import fm.three20.android.idleUntil
import fm.three20.android.withPlaybackService
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CmsPushTest {
    // Runs compositions on a test clock that every test starts afresh.
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use fetches the shadow afresh, after any notifications were posted or
     * cancelled.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * POST_NOTIFICATIONS is granted before every test so that posting is not blocked by the
     * permission.
     */
    @Before
    fun allowNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /** Android's part at process start: androidx.startup initialises WorkManager. Its statics
     *  outlive a Robolectric test, so the previous test's instances are dropped first. */
    private fun startWorkManager() {
        // Sets both static singletons to null by reflection, so the provider below builds new ones
        // for this test's application.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        app.applicationInfo.processName = app.packageName // Android fills it; Robolectric leaves null
        // Creates androidx.startup's InitializationProvider under the authority
        // "<package>.androidx-startup", which runs the startup initializers, WorkManager among
        // them.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    }

    /**
     * Each delivery builds a fresh service instance and passes it a RemoteMessage whose data map
     * holds exactly the given pairs.
     */
    private fun deliver(vararg data: Pair<String, String>) =
        Robolectric.setupService(CmsMessagingService::class.java)
            .onMessageReceived(RemoteMessage.Builder("x").setData(mapOf(*data)).build())

    /**
     * The defaults give a new random id and the "program" destination, so each call is a new,
     * valid message unless overridden.
     */
    private fun message(id: String = UUID.randomUUID().toString(), destination: String = "program") =
        arrayOf("message_id" to id, "title" to "Neu im Programm", "body" to "Heute Abend live.", "destination" to destination)

    @Test
    fun messageIsPostedOnceAndItsIntentOpensTheTab() {
        startWorkManager() // MainActivity.onResume syncs the subscription through WorkManager
        CmsPush.setEnabled(app, true)
        val id = UUID.randomUUID().toString()
        deliver(*message(id))
        // The notification is looked up with the message id as its tag and 0 as its id.
        val posted = notifications.getNotification(id, 0)
        // savedIntent is the Intent wrapped by the notification's PendingIntent, and is reused
        // below to open the activity.
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals("program", intent.getStringExtra(CmsPush.EXTRA_DESTINATION))
        assertEquals(id, intent.getStringExtra(CmsPush.EXTRA_MESSAGE_ID))
        // Dismissed, then delivered again (FCM may repeat a message): it must not come back.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        deliver(*message(id))
        // After cancelAll, a count of zero shows that the repeated delivery posted nothing.
        assertEquals(0, notifications.size())

        withPlaybackService(app) {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val root = controller.get().window.decorView
            // Each round lets composition settle before the visible texts are read.
            idleUntil(what = "live tab") { compose.waitForIdle(); "Live" in composeTexts(root) }
            // "Heute" belongs to the program tab, so it must be absent before the intent arrives.
            assertFalse("Heute" in composeTexts(root))
            // Delivers the notification's intent to the already running activity rather than
            // starting a new one.
            controller.newIntent(intent)
            idleUntil(what = "program tab", state = { composeTexts(root) }) { compose.waitForIdle(); "Heute" in composeTexts(root) }
        }
    }

    @Test
    fun disabledPushOrInvalidPayloadPostsNothing() {
        deliver(*message()) // push not enabled
        // Turns push on by writing the "enabled" flag straight into CmsPush's preferences, without
        // going through setEnabled.
        CmsPush.preferences(app).edit().putBoolean("enabled", true).commit()
        // The id parses as a UUID, but the payload check still rejects it.
        deliver(*message(id = "1-2-3-4-5")) // UUID.fromString accepts it, the payload rule does not
        // "settings" is not an accepted destination.
        deliver(*message(destination = "settings"))
        // None of the three deliveries posted a notification.
        assertEquals(0, notifications.size())
    }

    @Test
    fun enablingPushRunsTheSubscriptionWorkerToUnavailable() {
        startWorkManager()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Builds capabilities of a validated, unrestricted, unmetered Wi-Fi network, so the active
        // network looks fully online to the app.
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
        ).forEach(shadowOf(caps)::addCapability)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // The worker writes its outcome to the "status" preference, which is polled below for up
        // to 30 seconds.
        CmsPush.setEnabled(app, true)
        // Play services and Firebase can't be had here; the worker's own checks say so.
        idleUntil(30_000, "worker result") { CmsPush.preferences(app).getString("status", null) == "unavailable" }
    }
}
