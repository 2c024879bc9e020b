/*
 * Feeds raw config JSON through ConfigRepository.parse and checks the flattened AppConfig fields.
 * It also checks streamFor, which picks a stream from a requested quality and a network profile.
 * The stream choice is built from AppConfig values directly, with no parsing.
 */
package fm.three20.android.data

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigRepositoryTest {
    private val repository = ConfigRepository(ApplicationProvider.getApplicationContext())

    @Test
    fun parsesConfigIntoJoinedFields() {
        // "mobile" is a bare URL string while "hq" is an object, so both stream forms are
        // accepted. navigation holds an entry with an empty key and a non-object entry.
        val config = repository.parse(
            """{"app":{"name":"320 FM","features":{"djplay":true}},
               "streams":{"default":"hq","fallback":"mobile","fallback_url":"https://radio.example/fb.mp3","prefer_hq_wifi":false,
                 "hq":{"url":"https://radio.example/hq.mp3","bitrate":320,"label":"HD"},"mobile":"https://radio.example/m.aac"},
               "shows_residents":{"allow_djplay":true},
               "navigation":[{"key":"live","label":"Live"},{"key":"","label":"leer"},"x"],
               "home_modules":[{"key":"now","label":"Jetzt"}],
               "endpoints":{"history":" "}}""",
        )
        assertEquals("320 FM", config.appName)
        assertEquals(StreamQuality.HQ, config.defaultQuality)
        assertEquals(StreamQuality.MOBILE, config.fallbackQuality)
        assertEquals("https://radio.example/fb.mp3", config.fallbackUrl)
        assertEquals(false, config.preferHqWifi)
        assertTrue(config.features.djplay && config.showsResidents.allowDjplay)
        // The empty-key entry and the bare "x" are both dropped, leaving only "live".
        assertEquals(listOf(NavigationItem("live", "Live")), config.navigation)
        assertEquals(listOf(HomeModule("now", "Jetzt")), config.homeModules)
        assertEquals(320, config.streams[StreamQuality.HQ]?.bitrateKbps)
        // A blank history endpoint is replaced by the built-in history URL.
        assertEquals("https://radio.example/api/v1/app/history", config.endpoints.history)
        // AUTO is no fallback quality
        assertEquals(StreamQuality.STANDARD, repository.parse("""{"streams":{"fallback":"auto"}}""").fallbackQuality)
    }

    @Test
    fun streamChoiceFollowsNetworkAndNeverFallsBackForExplicitQuality() {
        val streams = listOf(StreamQuality.HQ, StreamQuality.STANDARD, StreamQuality.MOBILE)
            .associateWith { StreamConfig(it, enabled = true, label = it.name, url = "https://radio.example/${it.name}") }
        // STANDARD stays enabled but gets a blank URL, made by removing the map key and adding it
        // back with a copied config.
        val config = AppConfig(streams = streams - StreamQuality.STANDARD + (StreamQuality.STANDARD to streams.getValue(StreamQuality.STANDARD).copy(url = " ")))
        // preferHqWifi keeps its default here, and unmetered AUTO chooses HQ.
        assertEquals(StreamQuality.HQ, config.streamFor(StreamQuality.AUTO, NetworkProfile.UNMETERED)?.quality)
        assertEquals(StreamQuality.MOBILE, config.streamFor(StreamQuality.AUTO, NetworkProfile.METERED)?.quality)
        // STANDARD has a blank URL: UNKNOWN skips it for the next in its order
        assertEquals(StreamQuality.HQ, config.streamFor(StreamQuality.AUTO, NetworkProfile.UNKNOWN)?.quality)
        // With preferHqWifi off and STANDARD's URL back, an unmetered network gets STANDARD
        // instead of HQ.
        assertEquals(StreamQuality.STANDARD, config.copy(preferHqWifi = false, streams = streams).streamFor(StreamQuality.AUTO, NetworkProfile.UNMETERED)?.quality)
        // An explicit STANDARD with no usable URL returns null rather than another quality.
        assertNull(config.streamFor(StreamQuality.STANDARD))
    }
}
