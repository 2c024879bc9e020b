/*
 * Id, name and slug are required; the other fields default to null, false or empty lists, and
 * shows nests ShowLink values.
 */
package fm.three20.android.data

data class ResidentSummary(
    val id: Long, val name: String, val slug: String,
    val bio: String? = null, val genres: List<String> = emptyList(),
    val imageUrl: String? = null, val featured: Boolean = false,
    val shows: List<ShowLink> = emptyList(), val heroUrl: String? = null,
)
