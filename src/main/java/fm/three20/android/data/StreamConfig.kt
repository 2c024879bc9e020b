/*
 * Describes one stream choice: quality, label and URL, with the bitrate optional.
 */
package fm.three20.android.data

data class StreamConfig(
    val quality: StreamQuality,
    val enabled: Boolean,
    val label: String,
    val bitrateKbps: Int? = null,
    val url: String,
)
