package fm.three20.android.data

/** A single history entry. */
data class HistoryItem(
    val id: Long,
    val artist: String = "",
    val title: String = "",
    val coverUrl: String? = null,
    val startedAt: String? = null,
    val endedAt: String? = null,
    /** Entry kind, "track" unless stated otherwise. */
    val type: String = "track",
    val replay: ReplayInfo? = null,
)
