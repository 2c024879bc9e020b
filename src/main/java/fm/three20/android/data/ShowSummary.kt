/*
 * Holds one show's data: only id, name and slug must be given, and the rest default to null, empty
 * or false.
 */
package fm.three20.android.data

data class ShowSummary(
    val id: Long,
    val name: String,
    val slug: String,
    val description: String? = null,
    val genres: List<String> = emptyList(),
    val coverUrl: String? = null,
    val featured: Boolean = false,
    val residents: List<ResidentLink> = emptyList(),
    val body: String? = null,
)
