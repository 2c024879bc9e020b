/*
 * Fetches radio app content as JSON through the injected HTTP client and maps it into program,
 * history, show, resident and news models. Each public suspend method first requests a
 * caller-supplied endpoint and, when that request returns null, requests a built-in URL, then
 * checks the "ok" flag before parsing. List screens go through loadArray, detail screens through
 * loadDataObject, and the program schedule takes its own path that merges the current and next
 * entries into the forecast. Shared JSON helpers treat blank strings and the text "null" as
 * missing, and they skip array entries that are not objects.
 */
package fm.three20.android.data

import java.net.URLEncoder
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class AppContentRepository(private val http: AppHttpClient = AppHttpClient.shared) {
    suspend fun program(endpoint: String?): ProgramData? {
        // The built-in program URL is requested only when the endpoint request returns null. If
        // that request also returns null, there is no program data.
        val json = request(endpoint) ?: request(PROGRAM_URL) ?: return null
        // Here a missing "ok" key counts as failure, because optBoolean defaults to false. The
        // other loaders pass true as the default instead.
        if (!json.optBoolean("ok")) return null
        return parseProgramPayload(json)
    }

    /**
     * "data" can be an array, which is used directly as the forecast, or an object carrying
     * "forecast", "current" and "next". Any other shape gives an empty forecast, and with no
     * object there is no current or next either.
     */
    internal fun parseProgramPayload(root: JSONObject): ProgramData {
        val data = root.opt("data")
        val currentObject = data as? JSONObject
        val current = currentObject?.optJSONObject("current")
        val next = currentObject?.optJSONObject("next")
        val array = when (data) {
            is JSONArray -> data
            is JSONObject -> data.optJSONArray("forecast") ?: JSONArray()
            else -> JSONArray()
        }
        // Each forecast entry is flagged on air when it matches the current object by start time,
        // track or artist plus title.
        val parsedItems = array.mapObjects { parseProgramItem(it, current) }.toMutableList()

        // Make sure the current and next programs are present even if the forecast omits them
        if (current != null && parsedItems.none { it.isOnAir }) {
            // Forcing on air guarantees that one live entry exists even when current differs from
            // every forecast entry.
            parsedItems += parseProgramItem(current, current, forceOnAir = true)
        }
        // Next is added only if no parsed item shares its start time, or its id (or its track when
        // it has no id).
        if (next != null && parsedItems.none { it.sameProgramIdentity(next) }) {
            parsedItems += parseProgramItem(next, current)
        }

        // Entries without a start time are dropped here, including an injected current or next
        // entry that lacks one. The dedup key is id, start and title joined with "|".
        val items = parsedItems
            .filter { !it.startsAt.isNullOrBlank() }
            .distinctBy { listOf(it.id, it.startsAt.orEmpty(), it.title).joinToString("|") }
            .sortedBy { it.startsAt }
        return ProgramData(items)
    }

    private fun parseProgramItem(
        item: JSONObject,
        current: JSONObject?,
        forceOnAir: Boolean = false,
    ): ProgramItem {
        // nullable returns the first key whose value is non-blank. For example, when "starts_at"
        // is absent, "start_time" is used.
        val startsAt = item.nullable("starts_at", "start_time")
        val endsAt = item.nullable("ends_at", "expected_end_at", "end_time")
        val showObject = item.optJSONObject("show")
        val residentObject = item.optJSONObject("resident")
        // A nested show object's name wins over the flat name keys, and a blank nested name falls
        // through to them.
        val showName = showObject?.optString("name").takeIf { !it.isNullOrBlank() } ?: item.nullable("show", "show_name", "program_name", "playlist_name")
        val residentName = residentObject?.optString("name").takeIf { !it.isNullOrBlank() } ?: item.nullable("resident_name", "artist")
        // The title falls back from "title" to the show name, then the resident name, then a fixed
        // default, so it is never blank.
        val title = item.optString("title").takeIf { it.isNotBlank() } ?: showName ?: residentName ?: "Example Radio"
        return ProgramItem(
            id = when {
                // When "id" exists but is not numeric, optLong yields 0.
                item.has("id") -> item.optLong("id")
                // The hash fallback depends only on the start and title, so the same entry gets
                // the same id on every parse. Hashing "10:00|Live" twice gives one id. The Int
                // hash is widened to Long before abs, so the result is never negative.
                item.has("track") -> item.optLong("track")
                else -> abs((startsAt.orEmpty() + "|" + title).hashCode().toLong())
            },
            title = title,
            type = item.optString("type").ifBlank { "program" },
            status = item.nullable("status"),
            startsAt = startsAt,
            endsAt = endsAt,
            isOnAir = forceOnAir || item.optBoolean("is_on_air") || (current != null && item.sameProgramIdentity(current)),
            isCancelled = item.optBoolean("is_cancelled"),
            isException = item.optBoolean("is_exception"),
            description = item.nullable("description"),
            coverUrl = item.nullable("cover_url", "image"),
            showName = showName,
            residentName = residentName,
        )
    }

    /**
     * Compares two raw entries in three steps: equal non-blank start times, then equal tracks,
     * then equal artist and title with a non-blank title.
     */
    private fun JSONObject.sameProgramIdentity(other: JSONObject): Boolean {
        val startsAt = nullable("starts_at", "start_time")
        val otherStartsAt = other.nullable("starts_at", "start_time")
        if (!startsAt.isNullOrBlank() && startsAt == otherStartsAt) return true

        // Long.MIN_VALUE marks a missing track, so two entries that both lack a track do not match
        // at this step.
        val track = optLong("track", Long.MIN_VALUE)
        val otherTrack = other.optLong("track", Long.MIN_VALUE)
        if (track != Long.MIN_VALUE && track == otherTrack) return true

        // Two entries that both lack an artist still match here if their titles are equal.
        return optString("artist") == other.optString("artist") &&
            optString("title") == other.optString("title") &&
            optString("title").isNotBlank()
    }

    /**
     * Compares a parsed item with a raw entry by start time, then by the raw entry's id, or its
     * track when it has no id.
     */
    private fun ProgramItem.sameProgramIdentity(other: JSONObject): Boolean {
        val otherStartsAt = other.nullable("starts_at", "start_time")
        if (!otherStartsAt.isNullOrBlank() && startsAt == otherStartsAt) return true

        val otherId = when {
            other.has("id") -> other.optLong("id")
            other.has("track") -> other.optLong("track")
            else -> Long.MIN_VALUE
        }
        return otherId != Long.MIN_VALUE && id == otherId
    }

    /**
     * The limit is clamped to 1..100, so 500 becomes 100 and 0 becomes 1. The same clamped value
     * goes on both the endpoint and the built-in URL.
     */
    suspend fun history(endpoint: String?, limit: Int): List<HistoryItem> =
        loadArray(endpoint?.appendQuery("limit", limit.coerceIn(1, 100).toString()), "$HISTORY_URL?limit=${limit.coerceIn(1, 100)}") { item ->
            val replay = item.optJSONObject("replay")
            // The title comes from "track" when that is non-blank, otherwise from "title".
            HistoryItem(
                id = item.optLong("id"),
                artist = item.optString("artist"),
                title = item.optString("track").ifBlank { item.optString("title") },
                coverUrl = item.nullable("cover_url"),
                startedAt = item.nullable("started_at"),
                endedAt = item.nullable("ended_at"),
                type = item.optString("type", "track"),
                replay = replay?.let {
                    ReplayInfo(
                        audioUrl = it.nullable("audio_url"),
                        waveformUrl = it.nullable("waveform_url"),
                        availableUntil = it.nullable("available_until"),
                        duration = it.nullable("duration"),
                    )
                },
            )
        }

    /**
     * Maps each show with its genres and resident links. Blank genres and non-object resident
     * entries are skipped.
     */
    suspend fun shows(
        endpoint: String?,
        limit: Int,
    ): List<ShowSummary> =
        loadArray(endpoint?.appendQuery("limit", limit.coerceIn(1, 100).toString()), "$SHOWS_URL?limit=${limit.coerceIn(1, 100)}") { item ->
            ShowSummary(
                id = item.optLong("id"),
                name = item.optString("name"),
                slug = item.optString("slug"),
                description = item.nullable("description"),
                genres = item.optJSONArray("genres").strings(),
                coverUrl = item.nullable("cover_url"),
                featured = item.optBoolean("featured"),
                residents = item.optJSONArray("residents").mapObjects {
                    ResidentLink(
                        id = it.optLong("id"),
                        name = it.optString("name"),
                        slug = it.optString("slug"),
                    )
                },
            )
        }

    /**
     * Maps each resident with its genres and show links, using the same clamped limit as the other
     * lists.
     */
    suspend fun residents(
        endpoint: String?,
        limit: Int,
    ): List<ResidentSummary> =
        loadArray(endpoint?.appendQuery("limit", limit.coerceIn(1, 100).toString()), "$RESIDENTS_URL?limit=${limit.coerceIn(1, 100)}") { item ->
            ResidentSummary(
                id = item.optLong("id"),
                name = item.optString("name"),
                slug = item.optString("slug"),
                bio = item.nullable("bio"),
                genres = item.optJSONArray("genres").strings(),
                imageUrl = item.nullable("image_url"),
                featured = item.optBoolean("featured"),
                shows = item.optJSONArray("shows").mapObjects {
                    ShowLink(
                        id = it.optLong("id"),
                        name = it.optString("name"),
                        slug = it.optString("slug"),
                        coverUrl = it.nullable("cover_url"),
                    )
                },
            )
        }

    /**
     * detailUrl gives null when the endpoint or the slug is blank. With a blank slug, the built-in
     * URL is null as well.
     */
    suspend fun show(
        endpoint: String?,
        slug: String,
    ): ShowSummary? =
        loadDataObject(detailUrl(endpoint, slug), detailUrl(SHOWS_URL, slug)) { item ->
            ShowSummary(
                id = item.optLong("id"),
                name = item.optString("name"),
                slug = item.optString("slug"),
                description = item.nullable("description"),
                genres = item.optJSONArray("genres").strings(),
                coverUrl = item.nullable("cover_url"),
                featured = item.optBoolean("featured"),
                residents = item.optJSONArray("residents").mapObjects {
                    ResidentLink(
                        id = it.optLong("id"),
                        name = it.optString("name"),
                        slug = it.optString("slug"),
                    )
                },
                body = item.nullable("body"),
            )
        }

    /**
     * The detail item reads "content", which the news list leaves unset.
     */
    suspend fun newsItem(
        endpoint: String?,
        slug: String,
    ): NewsItem? =
        loadDataObject(detailUrl(endpoint, slug), detailUrl(NEWS_URL, slug)) { item ->
            NewsItem(
                id = item.optLong("id"),
                title = item.optString("title"),
                slug = item.optString("slug"),
                teaser = item.nullable("teaser"),
                imageUrl = item.nullable("image_url"),
                publishedAt = item.nullable("published_at"),
                content = item.nullable("content"),
            )
        }

    /**
     * Compared with the list mapping, the resident detail also reads "hero_url".
     */
    suspend fun resident(
        endpoint: String?,
        slug: String,
    ): ResidentSummary? =
        loadDataObject(detailUrl(endpoint, slug), detailUrl(RESIDENTS_URL, slug)) { item ->
            ResidentSummary(
                id = item.optLong("id"),
                name = item.optString("name"),
                slug = item.optString("slug"),
                bio = item.nullable("bio"),
                genres = item.optJSONArray("genres").strings(),
                imageUrl = item.nullable("image_url"),
                featured = item.optBoolean("featured"),
                shows = item.optJSONArray("shows").mapObjects {
                    ShowLink(
                        id = it.optLong("id"),
                        name = it.optString("name"),
                        slug = it.optString("slug"),
                        coverUrl = it.nullable("cover_url"),
                    )
                },
                heroUrl = item.nullable("hero_url"),
            )
        }

    suspend fun news(
        endpoint: String?,
        limit: Int,
    ): List<NewsItem> =
        loadArray(endpoint?.appendQuery("limit", limit.coerceIn(1, 100).toString()), "$NEWS_URL?limit=${limit.coerceIn(1, 100)}") { item ->
            NewsItem(
                id = item.optLong("id"),
                title = item.optString("title"),
                slug = item.optString("slug"),
                teaser = item.nullable("teaser"),
                imageUrl = item.nullable("image_url"),
                publishedAt = item.nullable("published_at"),
            )
        }

    /**
     * Gives the parser the whole root object instead of its "data" field.
     */
    private suspend fun <T> loadObject(
        primaryEndpoint: String?,
        fallbackEndpoint: String?,
        parser: (JSONObject) -> T,
    ): T? {
        val json = request(primaryEndpoint) ?: request(fallbackEndpoint) ?: return null
        // A missing "ok" key counts as success here.
        if (!json.optBoolean("ok", true)) return null
        return parser(json)
    }

    private suspend fun <T> loadDataObject(
        primaryEndpoint: String?,
        fallbackEndpoint: String?,
        parser: (JSONObject) -> T,
    ): T? {
        val json = request(primaryEndpoint) ?: request(fallbackEndpoint) ?: return null
        if (!json.optBoolean("ok", true)) return null
        // Only a "data" object reaches the parser. A missing "data" value or one of another type
        // yields null.
        return json.optJSONObject("data")?.let(parser)
    }

    private suspend fun <T> loadArray(
        primaryEndpoint: String?,
        fallbackUrl: String,
        parser: (JSONObject) -> T,
    ): List<T> {
        val json = request(primaryEndpoint) ?: request(fallbackUrl) ?: return emptyList()
        if (!json.optBoolean("ok", true)) return emptyList()
        // A missing or non-array "data" value gives an empty list.
        return json.optJSONArray("data").mapObjects(parser)
    }

    private suspend fun request(endpoint: String?): JSONObject? = http.getJson(endpoint)

    /**
     * Trailing slashes on the base are trimmed and the slug is form-encoded. For example, base
     * "shows/" with slug "a b" becomes "shows/a+b".
     */
    private fun detailUrl(base: String?, slug: String): String? {
        if (base.isNullOrBlank() || slug.isBlank()) return null
        return base.trimEnd('/') + "/" + URLEncoder.encode(slug, "UTF-8")
    }

    /**
     * Uses "&" when the URL already has a query and "?" otherwise. Both the key and the value are
     * form-encoded.
     */
    private fun String.appendQuery(key: String, value: String): String =
        "$this${if (contains("?")) "&" else "?"}${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"

    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        // Blank array entries are dropped, so [" ", "house"] becomes ["house"].
        return (0 until length()).mapNotNull { optString(it).takeIf { value -> value.isNotBlank() } }
    }

    private fun JSONObject.nullable(vararg names: String): String? {
        for (name in names) {
            val value = optString(name)
            // The text "null" is rejected because optString can return it for a JSON null value.
            if (value.isNotBlank() && value != "null") return value
        }
        return null
    }

    private fun <T> JSONArray?.mapObjects(parser: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        // Array entries that are not objects are skipped silently.
        return (0 until length()).mapNotNull { optJSONObject(it) }.map(parser)
    }

    /**
     * Built-in URLs that are used when a caller endpoint is absent or its request returns null.
     */
    companion object {
        private const val PROGRAM_URL = "https://radio.example/api/v1/app/program"
        private const val HISTORY_URL = "https://radio.example/api/v1/app/history"
        private const val SHOWS_URL = "https://radio.example/api/v1/app/shows"
        private const val RESIDENTS_URL = "https://radio.example/api/v1/app/residents"
        private const val NEWS_URL = "https://radio.example/api/v1/app/news"
    }
}
