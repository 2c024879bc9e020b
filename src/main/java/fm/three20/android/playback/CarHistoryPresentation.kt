/*
 * Builds the car history subtitle: an ISO offset timestamp is converted to Berlin time, formatted
 * in German and joined with the artist by a middle dot.
 */
package fm.three20.android.playback

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val broadcastZone: ZoneId = ZoneId.of("Europe/Berlin")
private val historyTimeFormat: DateTimeFormatter = DateTimeFormatter.ofPattern(
    "dd.MM. · HH:mm 'Uhr'",
    Locale.GERMANY,
)

internal fun carHistorySubtitle(startedAt: String?, artist: String): String {
    val day = startedAt
        ?.takeIf(String::isNotBlank)
        ?.let { rawValue ->
            runCatching {
                // runCatching turns a parse failure into null instead of throwing.
                OffsetDateTime.parse(rawValue)
                    .atZoneSameInstant(broadcastZone)
                    .format(historyTimeFormat)
            }.getOrNull()
        }
    // A blank artist becomes "320 FM"; a missing, blank or unparsable timestamp leaves only the
    // artist text.
    return day?.let { broadcastDay -> "$broadcastDay · ${artist.ifBlank { "320 FM" }}" }
        ?: artist.ifBlank { "320 FM" }
}
