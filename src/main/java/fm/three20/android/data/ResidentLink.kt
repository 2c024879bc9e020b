/*
 * Holds a required id, name and slug, with no defaults or nullable fields.
 */
package fm.three20.android.data

data class ResidentLink(val id: Long, val name: String, val slug: String)
