/*
 * Picks an artwork URL that isn't an SVG, trying the cover URL before the resident's image.
 */
package fm.three20.android.data

fun String?.asRasterArtworkUrl(): String? {
    val candidate = this?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    // The query and fragment are removed first, so x.svg?v=2 is still rejected.
    val pathOnly = candidate.substringBefore('?').substringBefore('#').lowercase()
    return candidate.takeUnless { pathOnly.endsWith(".svg") }
}

val NowPlaying.resolvedArtworkUrl: String?
    get() = coverUrl.asRasterArtworkUrl() ?: resident?.imageUrl.asRasterArtworkUrl()
