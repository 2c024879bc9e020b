/*
 * Holds show and resident settings. A config built with no arguments turns shows, residents,
 * detail pages and show sets on and allowDjplay off.
 */
package fm.three20.android.data

data class ShowsResidentsConfig(
    val showsEnabled: Boolean = true,
    val residentsEnabled: Boolean = true,
    val featuredShowIds: List<Long> = emptyList(),
    val featuredResidentIds: List<Long> = emptyList(),
    val sort: String = "featured_first",
    val homeLimit: Int = 6,
    val detailPages: Boolean = true,
    val showSets: Boolean = true,
    val allowDjplay: Boolean = false,
)
