package fm.three20.android.data

/**
 * Settings for the history view.
 */
data class HistoryConfig(
    val enabled: Boolean = true,
    val limit: Int = 30,
    val period: String = "7d",
    val showCover: Boolean = true,
    val markLongform: Boolean = true,
    val allowExternalLinks: Boolean = true,
)
