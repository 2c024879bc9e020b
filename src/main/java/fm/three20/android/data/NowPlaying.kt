/*
 * Holds one immutable snapshot of what is playing, where empty strings and nulls mean the feed
 * gave no value.
 */
package fm.three20.android.data

import androidx.compose.runtime.Immutable

@Immutable
data class NowPlaying(
    val artist: String = "",
    val track: String = "",
    val coverUrl: String? = null,
    val showName: String? = null,
    val showUrl: String? = null,
    val resident: NowPlayingResident? = null,
    val startedAt: String? = null,
    val endsAt: String? = null,
    val durationSeconds: Long? = null,
    val elapsedSeconds: Long? = null,
    val remainingSeconds: Long? = null,
    val progressPercent: Double? = null,
    val type: String? = null,
    val onAir: Boolean = true,
) {
    /**
     * A blank artist falls back to the resident's name, then a fixed label, just as displayTitle
     * falls back to the show name.
     */
    val displayArtist: String get() = artist.ifBlank { resident?.name ?: "Example Radio" }

    val displayTitle: String get() = track.ifBlank { showName ?: "Live Stream" }
}
