/*
 * Hosts the Compose UI and connects it to PlaybackService through a Media3 controller that is
 * built asynchronously in onCreate. Push extras from the launch intent or a later intent become a
 * navigation target. That target and the controller live in Compose state, so Three20App
 * recomposes when either changes. Each resume reschedules reminders and calls CmsPush.sync.
 */
package fm.three20.android

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.fragment.app.FragmentActivity
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import fm.three20.android.playback.PlaybackService
import fm.three20.android.push.CmsPush
import fm.three20.android.push.CmsPushMessage
import fm.three20.android.reminders.ProgramReminderManager
import fm.three20.android.ui.Three20App
import fm.three20.android.ui.theme.Three20Theme

class MainActivity : FragmentActivity() {
  private lateinit var controllerFuture: ListenableFuture<MediaController>
  /**
   * Stays null until the controller future completes, and stays null if the build fails.
   */
  private var mediaController by mutableStateOf<MediaController?>(null)
  /**
   * Holds the message id paired with the destination.
   */
  private var pushNavigation by mutableStateOf<Pair<String, String>?>(null)
  private val notificationPermissionLauncher = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) {
    // Runs after both grant and denial, because the result flag is ignored.
    CmsPush.sync(this)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // Must run before super.onCreate for the splash screen to take effect.
    installSplashScreen()
    super.onCreate(savedInstanceState)
    // Handles a cold start from a notification; later taps arrive through onNewIntent.
    readPushIntent(intent)
    requestNotificationPermissionIfNeeded()
    val token = SessionToken(this, ComponentName(this, PlaybackService::class.java))
    controllerFuture = MediaController.Builder(this, token).buildAsync()
    // The listener runs on the main executor, so the Compose state write happens on the main
    // thread. A failed or cancelled build yields null through runCatching.
    controllerFuture.addListener({
      mediaController = runCatching { controllerFuture.get() }.getOrNull()
    }, ContextCompat.getMainExecutor(this))
    setContent { Three20Theme { Three20App(mediaController, pushNavigation) } }
  }

  override fun onResume() {
    super.onResume()
    // A fresh manager is created on every resume.
    ProgramReminderManager(this).rescheduleAll()
    CmsPush.sync(this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent calls return the newest one.
    setIntent(intent)
    readPushIntent(intent)
  }

  private fun readPushIntent(intent: Intent) {
    // Both extras must be present, and the destination must be a known one. Otherwise the previous
    // navigation target is left unchanged.
    val destination = intent.getStringExtra(CmsPush.EXTRA_DESTINATION) ?: return
    val messageId = intent.getStringExtra(CmsPush.EXTRA_MESSAGE_ID) ?: return
    if (destination in CmsPushMessage.destinations) pushNavigation = messageId to destination
  }

  private fun requestNotificationPermissionIfNeeded() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  override fun onDestroy() {
    // Releases the controller first, then cancels the future in case it is still pending.
    mediaController?.release()
    controllerFuture.cancel(true)
    mediaController = null
    super.onDestroy()
  }
}
