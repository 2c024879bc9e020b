/*
 * Derives a ticking playback timeline from a NowPlaying snapshot and formats it for display.
 * rememberLiveTimeline re-reads the monotonic and wall clocks every second while the screen is
 * resumed. It passes the seconds since the snapshot arrived, along with wall time, into
 * calculateLiveTimeline. That function layers fallbacks: an end timestamp beats the snapshot
 * duration, which in turn beats its remaining seconds. The formatters turn the result into clock,
 * position and countdown strings, with "--:--" for missing values.
 */
package fm.three20.android.ui

import android.os.SystemClock

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import fm.three20.android.data.NowPlaying

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlin.math.roundToLong

import kotlinx.coroutines.delay

/**
 * Every field except progressPercent is nullable; progressPercent falls back to 0.0 when nothing
 * is known.
 */
data class LiveTimeline(
    val elapsedSeconds: Long?,
    val remainingSeconds: Long?,
    val durationSeconds: Long?,
    val progressPercent: Double,
    val startedAtEpochMillis: Long?,
    val endsAtEpochMillis: Long?,
)

internal fun calculateLiveTimeline(
    nowPlaying: NowPlaying?,
    elapsedSinceSnapshotSeconds: Long,
    currentEpochMillis: Long? = null,
): LiveTimeline {
    if (nowPlaying == null) {
        return LiveTimeline(
            elapsedSeconds = null,
            remainingSeconds = null,
            durationSeconds = null,
            progressPercent = 0.0,
            startedAtEpochMillis = null,
            endsAtEpochMillis = null,
        )
    }

    val safeElapsedSinceSnapshot = elapsedSinceSnapshotSeconds.coerceAtLeast(0)
    val snapshotDurationSeconds = nowPlaying.durationSeconds?.takeIf { it > 0 }
    /**
     * When no elapsed value is given, it is derived from duration times progress: 3600s at 25%
     * gives 900s.
     */
    val baseElapsedSeconds = nowPlaying.elapsedSeconds
        ?: snapshotDurationSeconds?.let { duration ->
            nowPlaying.progressPercent?.let { progress ->
                (duration * (progress.coerceIn(0.0, 100.0) / 100.0)).roundToLong()
            }
        }
    val liveElapsedSeconds = baseElapsedSeconds?.plus(safeElapsedSinceSnapshot)?.coerceAtLeast(0)
    val endsAtEpochMillis = parseEpochMillis(nowPlaying.endsAt)
    // A known end time plus the wall clock gives a more precise remaining time than the snapshot.
    val endsAtRemainingSeconds = if (currentEpochMillis != null && endsAtEpochMillis != null && liveElapsedSeconds != null) {
        ((endsAtEpochMillis - currentEpochMillis) / 1000).coerceAtLeast(0)
    } else null
    /**
     * With an end time, 900s elapsed and 2700s left give 3600s. A zero sum yields null in that
     * branch, and because the first match wins, later branches are not tried.
     */
    val durationSeconds = when {
        liveElapsedSeconds != null && endsAtRemainingSeconds != null -> {
            (liveElapsedSeconds + endsAtRemainingSeconds).takeIf { it > 0 }
        }

        snapshotDurationSeconds != null -> snapshotDurationSeconds
        // The snapshot's remaining seconds age by the same amount that was added to elapsed, so
        // that amount is subtracted here.
        liveElapsedSeconds != null && nowPlaying.remainingSeconds != null -> {
            (liveElapsedSeconds + (nowPlaying.remainingSeconds - safeElapsedSinceSnapshot).coerceAtLeast(0))
                .takeIf { it > 0 }
        }

        else -> null
    }
    /**
     * Elapsed time is clamped to the duration, so an overrunning item reads as complete instead of
     * past its end.
     */
    val displayedElapsedSeconds = liveElapsedSeconds?.let { elapsed ->
        durationSeconds?.let { duration -> elapsed.coerceIn(0, duration) } ?: elapsed
    }
    val remainingSeconds = when {
        endsAtRemainingSeconds != null -> endsAtRemainingSeconds
        durationSeconds != null && displayedElapsedSeconds != null -> {
            (durationSeconds - displayedElapsedSeconds).coerceAtLeast(0)
        }

        nowPlaying.remainingSeconds != null -> {
            (nowPlaying.remainingSeconds - safeElapsedSinceSnapshot).coerceAtLeast(0)
        }

        else -> null
    }
    val progressPercent = when {
        durationSeconds != null && durationSeconds > 0 && displayedElapsedSeconds != null -> {
            ((displayedElapsedSeconds.toDouble() / durationSeconds.toDouble()) * 100.0).coerceIn(0.0, 100.0)
        }

        nowPlaying.progressPercent != null -> nowPlaying.progressPercent.coerceIn(0.0, 100.0)
        else -> 0.0
    }
    /**
     * With a known end, the start is back-computed from now minus the shown elapsed time, which
     * keeps start, elapsed and end consistent. Otherwise the snapshot's startedAt text is parsed.
     */
    val startedAtEpochMillis = if (currentEpochMillis != null && displayedElapsedSeconds != null && endsAtRemainingSeconds != null) {
        currentEpochMillis - displayedElapsedSeconds * 1_000
    } else {
        parseEpochMillis(nowPlaying.startedAt)
    }

    return LiveTimeline(
        elapsedSeconds = displayedElapsedSeconds,
        remainingSeconds = remainingSeconds,
        durationSeconds = durationSeconds,
        progressPercent = progressPercent,
        startedAtEpochMillis = startedAtEpochMillis,
        endsAtEpochMillis = endsAtEpochMillis,
    )
}

@Composable
internal fun rememberLiveTimeline(nowPlaying: NowPlaying?): LiveTimeline {
    // Ticks use the monotonic elapsedRealtime, so changes to the device clock don't skew elapsed
    // counting. Wall time is kept only for comparison with the end timestamp.
    val snapshotElapsedMillis = remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val currentEpochMillis = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // This is re-keyed on nowPlaying, so each new snapshot resets the base to the moment it
    // arrived.
    val snapshotBaseMillis = remember(nowPlaying) { SystemClock.elapsedRealtime() }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Tick once per second while the screen is resumed.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                snapshotElapsedMillis.longValue = SystemClock.elapsedRealtime()
                currentEpochMillis.longValue = System.currentTimeMillis()
                delay(1_000)
            }
        }
    }

    // A fresh base can be newer than the last tick until the loop runs again, so a negative
    // difference is clamped to 0.
    val elapsedSinceSnapshot = ((snapshotElapsedMillis.longValue - snapshotBaseMillis) / 1_000)
        .coerceAtLeast(0)

    return calculateLiveTimeline(
        nowPlaying = nowPlaying,
        elapsedSinceSnapshotSeconds = elapsedSinceSnapshot,
        currentEpochMillis = currentEpochMillis.longValue,
    )
}

internal fun shouldShowDetailedSetTiming(timeline: LiveTimeline): Boolean {
    // Detailed timing applies only to items lasting at least 1200 seconds that have all four
    // timing values known.
    return (timeline.durationSeconds ?: 0) >= 20 * 60 &&
        timeline.elapsedSeconds != null &&
        timeline.remainingSeconds != null &&
        timeline.startedAtEpochMillis != null &&
        timeline.endsAtEpochMillis != null
}

/**
 * Minutes are not wrapped into hours, so 3725s gives "62:05".
 */
internal fun formatCompactSeconds(seconds: Long?): String {
    if (seconds == null || seconds < 0) return "--:--"
    val minutes = seconds / 60
    val remainder = seconds % 60
    return String.format("%02d:%02d", minutes, remainder)
}

/**
 * Shows hours and minutes and drops the seconds, so 3725s gives "01:02".
 */
internal fun formatSetPosition(seconds: Long?): String {
    if (seconds == null || seconds < 0) return "--:--"
    val totalMinutes = seconds / 60
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return String.format("%02d:%02d", hours, minutes)
}

internal fun formatBroadcastClock(epochMillis: Long?): String {
    if (epochMillis == null) return "--:--"
    // The time is shown in Berlin time regardless of the device's zone.
    return runCatching {
        Instant.ofEpochMilli(epochMillis)
            .atZone(BERLIN_ZONE)
            .format(CLOCK_FORMAT)
    }.getOrDefault("--:--")
}

internal fun formatRemainingLabel(seconds: Long?): String? {
    if (seconds == null || seconds < 0) return null
    if (seconds == 0L) return "Endet jetzt"
    // Rounds up to whole minutes: 61s becomes 2, 3660s becomes 61 and gives "Noch 1 Std. 01 Min.",
    // and 7200s gives "Noch 2 Std.".
    val minutes = ((seconds + 59) / 60).coerceAtLeast(1)
    return when {
        minutes < 60 -> "Noch $minutes Min."
        minutes % 60L == 0L -> "Noch ${minutes / 60} Std."
        else -> {
            val hours = minutes / 60
            val remainingMinutes = minutes % 60
            "Noch $hours Std. ${String.format("%02d", remainingMinutes)} Min."
        }
    }
}

internal fun parseEpochMillis(value: String?): Long? {
    if (value.isNullOrBlank()) return null
    // Expects an ISO-8601 date-time with an offset; text that fails to parse yields null instead
    // of throwing.
    return runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() }.getOrNull()
}

private val BERLIN_ZONE: ZoneId = ZoneId.of("Europe/Berlin")

private val CLOCK_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
