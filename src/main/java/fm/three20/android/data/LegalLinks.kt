package fm.three20.android.data

/**
 * Optional support, privacy and imprint links.
 */
data class LegalLinks(
    val support: String? = null,
    val privacy: String? = null,
    val imprint: String? = null,
)
