/*
 * Holds one on/off flag for each group of now-playing fields, with every flag on by default.
 */
package fm.three20.android.data

import androidx.compose.runtime.Immutable

@Immutable
data class NowPlayingFields(
    val artist: Boolean = true,
    val track: Boolean = true,
    val cover: Boolean = true,
    val show: Boolean = true,
    val resident: Boolean = true,
    val startTime: Boolean = true,
    val endTime: Boolean = true,
    val progress: Boolean = true,
    val type: Boolean = true,
)
