/*
 * Id, name and slug are required; coverUrl defaults to null.
 */
package fm.three20.android.data

data class ShowLink(val id: Long, val name: String, val slug: String, val coverUrl: String? = null)
