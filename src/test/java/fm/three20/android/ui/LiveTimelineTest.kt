/*
 * Checks, under Robolectric, the helpers the live screen builds on: the timeline derived from a
 * now-playing snapshot, the German remaining-time and quality labels, and the media item handed to
 * playback. Each test feeds fixed inputs and compares exact outputs, so a changed rounding rule or
 * label format fails here.
 */
package fm.three20.android.ui

import fm.three20.android.data.LIVE_MEDIA_ID
import fm.three20.android.data.NowPlaying
import fm.three20.android.data.StreamConfig
import fm.three20.android.data.StreamQuality
import fm.three20.android.data.toStreamQualityOrNull
import fm.three20.android.playback.shouldResyncLiveBeforePlayerCommand
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveTimelineTest {
    @Test
    fun timelineCountsOnFromTheSnapshot() {
        // The snapshot says 25% of 3600 s, which is 900 s in. Adding 60 s since the snapshot gives
        // 960 s elapsed, 2640 s left and 960/3600 ≈ 26.67%.
        val fromProgress = calculateLiveTimeline(NowPlaying(durationSeconds = 3600, progressPercent = 25.0), 60)
        assertEquals(960L, fromProgress.elapsedSeconds)
        assertEquals(2640L, fromProgress.remainingSeconds)
        assertEquals(26.67, fromProgress.progressPercent, 0.01)
        // A known end time wins over the snapshot duration and anchors the start on the same clock.
        val now = OffsetDateTime.parse("2030-01-01T12:00:00+01:00").toInstant().toEpochMilli()
        val fromEnd = calculateLiveTimeline(
            NowPlaying(elapsedSeconds = 600, durationSeconds = 3600, endsAt = "2030-01-01T12:30:00+01:00"), 0, now,
        )
        // With 0 s since the snapshot, 12:00 to the 12:30 end leaves 1800 s. The 600 s elapsed
        // plus 1800 s gives a duration of 2400 s, replacing the 3600 s given.
        assertEquals(1800L, fromEnd.remainingSeconds)
        assertEquals(2400L, fromEnd.durationSeconds)
        assertEquals(now - 600_000, fromEnd.startedAtEpochMillis)
        assertTrue(shouldShowDetailedSetTiming(fromEnd))
        // A missing snapshot yields zero progress.
        assertEquals(0.0, calculateLiveTimeline(null, 5).progressPercent, 0.0)
    }

    @Test
    fun labelsForRemainingTimeAndQuality() {
        assertEquals("Endet jetzt", formatRemainingLabel(0))
        // 61 s shows as 2 minutes and 3661 s as 1 hour 02 minutes, so partial minutes count up and
        // minutes are padded to two digits after hours.
        assertEquals("Noch 2 Min.", formatRemainingLabel(61))
        assertEquals("Noch 1 Std.", formatRemainingLabel(3600))
        assertEquals("Noch 1 Std. 02 Min.", formatRemainingLabel(3661))
        assertNull(formatRemainingLabel(null))
        val hq = StreamConfig(StreamQuality.HQ, enabled = true, label = "hd", bitrateKbps = 320, url = "https://radio.example/hq")
        // The lower-case label appears upper-case after the selection. A blank label with zero
        // bitrate falls back to the quality name alone.
        assertEquals("AUTO · HD · 320 kbps", formatResolvedQualityLabel(StreamQuality.AUTO, hq))
        assertEquals("HQ", formatResolvedQualityLabel(StreamQuality.HQ, hq.copy(label = " ", bitrateKbps = 0)))
        assertNull(formatResolvedQualityLabel(StreamQuality.AUTO, null))
    }

    @Test
    fun liveItemCarriesWhatPlaybackServiceReads() {
        val mobile = StreamConfig(StreamQuality.MOBILE, enabled = true, label = "Mobil", url = "https://radio.example/m.aac")
        val item = buildLiveMediaItem(mobile, NowPlaying(artist = "DJ Test", track = "Set"), StreamQuality.AUTO)
        assertEquals(LIVE_MEDIA_ID, item.mediaId)
        assertEquals("https://radio.example/m.aac", item.localConfiguration?.uri.toString())
        assertEquals("Set", item.mediaMetadata.title)
        assertEquals("DJ Test", item.mediaMetadata.artist)
        // the keys PlaybackService reads for its auto switch and resync
        val extras = item.mediaMetadata.extras!!
        assertEquals(StreamQuality.AUTO, extras.getString("320fm.stream.selection").toStreamQualityOrNull())
        assertEquals("MOBILE", extras.getString("320fm.stream.resolved_quality"))
        // A live item that is not yet playing must resync before player command 1.
        assertTrue(shouldResyncLiveBeforePlayerCommand(item.mediaId, playWhenReady = false, playerCommand = 1))
    }
}
