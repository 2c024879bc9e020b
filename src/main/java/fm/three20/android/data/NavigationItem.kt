package fm.three20.android.data

/** A navigation entry from the CMS config: its key and display label. */
data class NavigationItem(val key: String, val label: String)
