/*
 * Checks how AppContentRepository turns CMS program and history payloads into lists. The first
 * test passes a JSON object straight to parseProgramPayload and needs no network. The second
 * starts CmsStub before building any repository and reads history twice, once with no endpoint and
 * once with an explicit one.
 */
package fm.three20.android.data

import fm.three20.stubs.CmsStub
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppContentRepositoryTest {
    @Test
    fun programPayloadKeepsCoverStartAndMergesCurrent() {
        // The current show sits outside forecast, and next comes after it. "Ohne Start" has no
        // starts_at and is absent from the expected titles, so an undated forecast entry is
        // dropped from items.
        val data = AppContentRepository().parseProgramPayload(
            JSONObject(
                """{"ok":true,"data":{"forecast":[
                  {"id":2,"title":"Später","starts_at":"2030-01-01T12:00:00+01:00","cover_url":"https://radio.example/c.jpg","is_cancelled":true},
                  {"id":3,"title":"Ohne Start"}],
                  "current":{"id":1,"title":"Jetzt","starts_at":"2030-01-01T10:00:00+01:00","ends_at":"2030-01-01T12:00:00+01:00","image":"https://radio.example/j.jpg"},
                  "next":{"id":4,"title":"Danach","starts_at":"2030-01-01T14:00:00+01:00"}}}""",
            ),
        )
        assertEquals(listOf("Jetzt", "Später", "Danach"), data.items.map { it.title })
        // Index 1 is "Später", the forecast entry, whose cover comes from cover_url rather than
        // from image.
        assertEquals("https://radio.example/c.jpg", data.items[1].coverUrl)
        assertEquals("2030-01-01T12:00:00+01:00", data.items[1].startsAt)
        assertEquals("Jetzt", data.current?.title)
        // the cancelled item is skipped as next
        assertEquals("Danach", data.next?.title)
        // This goes through the data class's toString, so it also depends on endsAt being printed
        // right before isOnAir. isOnAir is true even though the slot lies in 2030.
        assertTrue(data.current.toString(), data.current.toString().contains("endsAt=2030-01-01T12:00:00+01:00, isOnAir=true,"))
    }

    @Test
    fun historyFromTheCmsKeepsCoverStartAndReplay() = runBlocking {
        CmsStub.start()
        // no configured endpoint: the built-in history URL is asked for two items
        val history = AppContentRepository().history(null, 2)
        // The titles come from the stub's history data, cut to the requested limit of 2.
        assertEquals(listOf("Kanalufer", "Hafenlicht"), history.map { it.title })
        assertEquals("https://radio.example/covers/kanalufer.jpg", history[0].coverUrl)
        assertEquals("2025-06-01T21:04:00+02:00", history[0].startedAt)
        // With a limit of 10, single() requires exactly one returned entry to carry a replay.
        val replay = AppContentRepository().history("https://radio.example/api/v1/app/history", 10).single { it.replay != null }
        assertEquals("https://radio.example/replay/nachtschicht-2025-05-31.mp3", replay.replay?.audioUrl)
    }
}
