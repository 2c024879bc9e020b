/*
 * Drives PlaybackService end to end through a real media3 MediaBrowser. The service is bound
 * through the TestSupport helpers, and CmsStub supplies the now-playing and history files. The
 * test first checks the browse tree (root, then Live and history), then sets the live item and
 * checks the stream URI the player receives. The config must be loaded and cached before the
 * service is used.
 */
package fm.three20.android.playback

import android.app.Application
import android.content.ComponentName
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.ListenableFuture
import fm.three20.android.data.ConfigRepository
import fm.three20.android.data.currentNetworkProfile
import fm.three20.android.idleUntil
import fm.three20.android.withPlaybackService
import fm.three20.stubs.CmsStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    /**
     * idleUntil drives the main looper until the future is done, so get() returns without
     * blocking.
     */
    private fun <T> ListenableFuture<T>.await(): T = idleUntil(what = "media3 result") { isDone }.let { get() }

    @Test
    fun browserSeesLiveAndHistoryAndAddingLivePlaysTheStream() {
        val data = CmsStub.start()
        val app: Application = ApplicationProvider.getApplicationContext()
        // The service only reads the cached config, which the app's first start stores.
        val loaded = runBlocking { ConfigRepository(app).load() }
        // If loading yields no config, the failure message carries the loader's warning.
        val config = checkNotNull(loaded.config) { "config: ${loaded.warning}" }
        withPlaybackService(app) { service ->
            val browser = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java)))
                .buildAsync().await()
            // Asks for page 0 with up to 50 children. The !! means a missing value fails the test
            // at once.
            fun children(id: String) = browser.getChildren(id, 0, 50, null).await().value!!

            val root = browser.getLibraryRoot(null).await().value!!
            // Destructuring takes the first two children of the root, which must be Live and
            // history in that order.
            val (live, history) = children(root.mediaId)
            assertEquals(listOf("Live", "Zuletzt gespielt"), listOf(live, history).map { it.mediaMetadata.title.toString() })

            val nowPlaying = JSONObject(File(data, "now-playing.json").readText())
            // The live item's metadata may only show the now-playing data after a fetch, so this
            // is polled rather than asserted once.
            idleUntil(what = "live item with the stand-in's now playing") {
                children(live.mediaId).single().mediaMetadata.let {
                    it.title == nowPlaying.getString("track") && it.artist == nowPlaying.getString("artist") && it.isPlayable == true
                }
            }

            // History children are playable exactly when the matching stub entry has a "replay"
            // key, in the same order.
            val played = JSONArray(File(data, "history.json").readText()).let { list ->
                (0 until list.length()).map { list.getJSONObject(it).has("replay") }
            }
            assertEquals(played, children(history.mediaId).map { it.mediaMetadata.isPlayable })

            // Only the media id is sent. The service has to resolve it to a playable item with a
            // URI.
            browser.setMediaItem(MediaItem.Builder().setMediaId(live.mediaId).build())
            // There must be exactly one session.
            val player = service.sessions.single().player
            idleUntil(what = "live item on the player") { player.currentMediaItem?.localConfiguration != null }
            // The expected URL comes from the same streamFor call on the default quality and the
            // current network profile.
            assertEquals(
                config.streamFor(config.defaultQuality, currentNetworkProfile(app))!!.url,
                player.currentMediaItem!!.localConfiguration!!.uri.toString(),
            )
        }
    }
}
