// The start command's host (README): runs the app under Robolectric doing Android's part. It
// starts the CMS stand-in, lets Robolectric create the application and the providers the manifest
// declares, binds PlaybackService for the MediaController, launches MainActivity with the launcher
// intent, idles while the first loads run, then prints the texts on screen and writes
// target/app-start.png. Its name doesn't end in Test, so a plain `mvn test` leaves it out.
package fm.three20.stubs

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.session.MediaLibraryService
import androidx.startup.InitializationProvider
import fm.three20.android.MainActivity
import fm.three20.android.playback.PlaybackService
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {
  @Test
  fun start() {
    val data = CmsStub.start()
    val artist = JSONObject(File(data, "now-playing.json").readText()).getString("artist")
    val app = RuntimeEnvironment.getApplication()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    val service = Robolectric.setupService(PlaybackService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(
      ComponentName(app, PlaybackService::class.java),
      service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)),
    )
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    val root = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().window.decorView
    // The app loads on Dispatchers.IO threads and shows the results on the main looper: idle it
    // until the artist is on screen and the texts have settled.
    val deadline = System.currentTimeMillis() + 60_000
    var texts = texts(root)
    var settledSince = System.currentTimeMillis()
    while (System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(50)
      val now = texts(root)
      if (now != texts) settledSince = System.currentTimeMillis()
      else if (artist in texts && System.currentTimeMillis() - settledSince > 2_000) break
      texts = now
    }
    println("On screen:\n" + texts.joinToString("\n") { "  $it" })
    val shot = File("target/app-start.png")
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("Screenshot: ${shot.absolutePath}")
    check(artist in texts) { "the live tab never showed the stand-in's artist $artist" }
  }

  // Texts and content descriptions of every Compose root under the view.
  private fun texts(view: View): List<String> {
    val out = mutableListOf<String>()
    fun visit(node: SemanticsNode) {
      node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
      node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += "[$it]" }
      node.children.forEach(::visit)
    }
    if (view is ViewRootForTest) visit(view.semanticsOwner.unmergedRootSemanticsNode)
    if (view is ViewGroup) for (i in 0 until view.childCount) out += texts(view.getChildAt(i))
    return out
  }
}
