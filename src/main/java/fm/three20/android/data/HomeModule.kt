package fm.three20.android.data

/** A home-screen module from the CMS config: its key and display label. */
data class HomeModule(val key: String, val label: String)
