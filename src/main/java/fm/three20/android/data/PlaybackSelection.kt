/*
 * Maps a name to a stream quality, ignoring case, and defines the live media ID and extra keys.
 */
package fm.three20.android.data

internal fun String?.toStreamQualityOrNull(): StreamQuality? {
  if (this == null) return null
  // Unmatched names give null.
  return StreamQuality.entries.firstOrNull { quality ->
    quality.name.equals(this, ignoreCase = true)
  }
}

const val LIVE_MEDIA_ID = "320fm-live"
const val MEDIA_EXTRA_STREAM_SELECTION = "320fm.stream.selection"
const val MEDIA_EXTRA_RESOLVED_QUALITY = "320fm.stream.resolved_quality"
