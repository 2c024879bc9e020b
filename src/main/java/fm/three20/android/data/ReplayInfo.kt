/*
 * Four nullable strings that default to null; dates and durations stay as unparsed text.
 */
package fm.three20.android.data

data class ReplayInfo(
    val audioUrl: String? = null, val waveformUrl: String? = null,
    val availableUntil: String? = null, val duration: String? = null,
)
