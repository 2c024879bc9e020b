/*
 * Checks that NowPlayingRepository loads live data from the CMS stub, falls back to a cached copy
 * when the CMS yields nothing, and fills missing artist and track from the resident and show.
 */
package fm.three20.android.data

import androidx.test.core.app.ApplicationProvider
import fm.three20.stubs.CmsStub
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NowPlayingRepositoryTest {
    @Test
    fun missingEndpointPollsTheFallbackAndAFailureReadsTheCache() = runBlocking {
        CmsStub.start()
        val repository = NowPlayingRepository(ApplicationProvider.getApplicationContext())
        // A null endpoint still reaches the stub, through a fallback URL.
        val live = repository.load(null)
        assertEquals("Marla Voss", live?.artist)
        assertEquals("DJ Lena Berg", live?.resident?.name)
        // the CMS answers nothing now: the last good payload comes from the cache
        System.setProperty("cms.data", Files.createTempDirectory("empty").toString())
        try {
            // Data class equality means every field of the cached copy must match the earlier live
            // result.
            assertEquals(live, repository.load("https://radio.example/api/v1/app/now-playing"))
        } finally {
            // Cleared in finally so later tests see the stub's normal data again.
            System.clearProperty("cms.data")
        }
    }

    @Test
    fun jsonNullArtistAndTrackFallBackToResidentAndShow() {
        val repository = NowPlayingRepository(ApplicationProvider.getApplicationContext())
        // JSON null artist, track and title count as absent here, not as the text "null".
        val live = repository.parse(JSONObject("""{"ok": true, "data": {"artist": null, "track": null, "title": null,
            "show": {"name": "Kanalufer"}, "resident": {"name": "DJ Lena Berg"}}}"""))
        assertEquals("DJ Lena Berg", live?.displayArtist)
        assertEquals("Kanalufer", live?.displayTitle)
    }
}
