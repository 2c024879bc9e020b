package fm.three20.android.ui

/**
 * Time fields are nullable. progressPercent always carries a value.
 */
data class LiveTimeline(
    val elapsedSeconds: Long?,
    val remainingSeconds: Long?,
    val durationSeconds: Long?,
    val progressPercent: Double,
    val startedAtEpochMillis: Long?,
    val endsAtEpochMillis: Long?,
)
