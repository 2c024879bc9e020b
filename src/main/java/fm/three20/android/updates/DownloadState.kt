/*
 * Immutable download snapshot; defaults mean idle with unknown percent, no message, no version.
 */
package fm.three20.android.updates

data class DownloadState(
    val phase: String = "idle",
    val percent: Int? = null,
    val message: String = "",
    val version: String = "",
)
