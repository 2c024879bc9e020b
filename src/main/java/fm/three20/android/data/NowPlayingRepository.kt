/*
 * Fetches now-playing JSON over HTTP, turns it into a NowPlaying and keeps the last accepted
 * response in private shared preferences. load parses the first object that a fetch returns, and
 * if it gets none or parsing rejects it, it parses the cached raw JSON instead. Only responses
 * that parse are written to the cache.
 */
package fm.three20.android.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class NowPlayingRepository(
    context: Context,
    private val http: AppHttpClient = AppHttpClient.shared,
) {
    /**
     * Using the application context keeps the repository from holding on to the context it was
     * given.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // Tries the given endpoint, then the fallback one, and finally the last cached response.
    suspend fun load(endpoint: String?): NowPlaying? {
        // The fallback URL is tried only when the first fetch returns null, so a response with ok
        // set to false goes straight to the cache.
        val json = loadRoot(endpoint) ?: loadRoot(FALLBACK_URL)
        val parsed = json?.let(::parse) ?: return cached()
        prefs.edit().putString(KEY_JSON, json.toString()).apply()
        return parsed
    }

    /**
     * Stored text that is not valid JSON yields null instead of throwing.
     */
    fun cached(): NowPlaying? = prefs.getString(KEY_JSON, null)?.let { raw ->
        runCatching { JSONObject(raw) }.getOrNull()?.let { parse(it) }
    }

    private suspend fun loadRoot(endpoint: String?): JSONObject? = http.getJson(endpoint)

    internal fun parse(root: JSONObject): NowPlaying? {
        // A missing or false ok flag rejects the whole response.
        if (!root.optBoolean("ok", false)) return null
        val data = root.optJSONObject("data") ?: return null
        val show = data.optJSONObject("show")
        val resident = data.optJSONObject("resident")

        // track falls back to title when blank, and onAir counts as true when the key is absent.
        return NowPlaying(
            artist = data.nullable("artist").orEmpty(),
            track = data.nullable("track") ?: data.nullable("title").orEmpty(),
            coverUrl = data.nullable("cover_url"),
            showName = show?.nullable("name"),
            showUrl = show?.nullable("url"),
            resident = resident?.let {
                NowPlayingResident(
                    name = it.nullable("name").orEmpty(),
                    slug = it.nullable("slug"),
                    imageUrl = it.nullable("image_url"),
                    url = it.nullable("url"),
                )
            },
            startedAt = data.nullable("started_at"),
            endsAt = data.nullable("ends_at"),
            durationSeconds = data.longOrNull("duration_seconds"),
            elapsedSeconds = data.longOrNull("elapsed_seconds"),
            remainingSeconds = data.longOrNull("remaining_seconds"),
            progressPercent = data.doubleOrNull("progress_percent"),
            type = data.nullable("type"),
            onAir = data.optBoolean("on_air", true),
        )
    }

    /**
     * optString gives an empty string for a missing key and the text "null" for a JSON null, so
     * those and blanks all become null.
     */
    private fun JSONObject.nullable(key: String): String? =
        optString(key).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Accepts numbers or numeric strings, so 12.7 as a number truncates to 12, while "12.7" as a
     * string gives null.
     */
    private fun JSONObject.longOrNull(key: String): Long? =
        if (has(key) && !isNull(key)) {
            when (val value = opt(key)) {
                is Number -> value.toLong()
                is String -> value.toLongOrNull()
                else -> null
            }
        } else {
            null
        }

    private fun JSONObject.doubleOrNull(key: String): Double? =
        if (has(key) && !isNull(key)) {
            when (val value = opt(key)) {
                is Number -> value.toDouble()
                is String -> value.toDoubleOrNull()
                else -> null
            }
        } else {
            null
        }

    companion object {
        private const val FALLBACK_URL = "https://radio.example/api/v1/app/now-playing"
        private const val PREFS = "now_playing_cache"
        private const val KEY_JSON = "last_successful_json"
    }
}
