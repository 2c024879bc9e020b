package fm.three20.android.data

/** A single news entry. */
data class NewsItem(
    val id: Long,
    val title: String,
    val slug: String,
    val teaser: String? = null,
    val imageUrl: String? = null,
    val publishedAt: String? = null,
    val content: String? = null,
)
