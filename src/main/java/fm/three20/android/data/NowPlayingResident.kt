/*
 * Holds a resident's display name plus an optional slug, image and link.
 */
package fm.three20.android.data

data class NowPlayingResident(
  val name: String,
  val slug: String? = null,
  val imageUrl: String? = null,
  val url: String? = null,
)
