/*
 * Fetches the app configuration from a fixed bootstrap URL, turns the JSON into an AppConfig, and
 * keeps the last body that parsed in private SharedPreferences as a fallback. load reads the
 * stored body before the request. A successful response is parsed first and stored only after
 * that. A failed request or failed parse falls back to cachedResult, which re-parses the stored
 * body. parse accepts several layouts by looking sections up at the root, under "app" or under
 * "data", and fills every gap with fixed defaults through the small extension helpers.
 */
package fm.three20.android.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The HTTP client can be passed in; otherwise the shared instance is used. The preferences file
 * named by PREFS is shared by load and cached.
 */
class ConfigRepository(
    context: Context,
    private val http: AppHttpClient = AppHttpClient.shared
) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Never throws for bad input or network errors. The result is NETWORK with a fresh config,
     * CACHE with the stored config plus the error message, or UNAVAILABLE with a null config.
     */
    suspend fun load(): ConfigLoadResult {
        // Read before the request, so the fallback uses whatever was stored before this call.
        val cachedJson = prefs.getString(KEY_JSON, null)
        return when (val response = http.get(BOOTSTRAP_URL)) {
            is AppHttpResult.Success -> try {
                // Parsing before storing means a body that fails to parse never replaces the last
                // good one.
                val config = parse(response.body)
                prefs.edit().putString(KEY_JSON, response.body).apply()
                ConfigLoadResult(config, ConfigSource.NETWORK)
            } catch (t: Throwable) {
                cachedResult(cachedJson, t.message ?: "CMS configuration invalid")
            }
            is AppHttpResult.Failure -> cachedResult(cachedJson, response.message)
        }
    }

    /**
     * Offline read of the stored body. Returns null when nothing is stored or the stored text no
     * longer parses.
     */
    fun cached(): AppConfig? = prefs.getString(KEY_JSON, null)?.let {
        try { parse(it) } catch (_: Throwable) { null }
    }

    private fun cachedResult(json: String?, message: String): ConfigLoadResult {
        // The error message is kept in every fallback result, so callers can show why fresh data
        // is missing.
        if (json.isNullOrBlank()) return ConfigLoadResult(null, ConfigSource.UNAVAILABLE, message)
        return try {
            ConfigLoadResult(parse(json), ConfigSource.CACHE, message)
        } catch (_: Exception) {
            ConfigLoadResult(null, ConfigSource.UNAVAILABLE, message)
        }
    }

    // Sections may sit at the root, inside "app" or inside "data"; missing ones fall back to empty objects.
    @Throws(JSONException::class)
    internal fun parse(json: String): AppConfig {
        // Throws JSONException when the text is not a JSON object; parse lets it reach the caller.
        val root = JSONObject(json)
        val data = root.optJSONObject("data")
        // Lookup order is root "app", then "data.app", then empty. For example,
        // {"data":{"app":{"name":"X"}}} gives appName "X".
        val app = root.optJSONObject("app") ?: data?.optJSONObject("app") ?: JSONObject()
        // Maintenance is read only from inside the resolved app section.
        val maintenance = app.optJSONObject("maintenance") ?: JSONObject()
        val update = root.optJSONObject("update") ?: data?.optJSONObject("update") ?: JSONObject()
        val streams = root.optJSONObject("streams") ?: data?.optJSONObject("streams") ?: JSONObject()
        // Features are checked at the root, then inside app, then inside data.
        val features = root.optJSONObject("features") ?: app.optJSONObject("features") ?: data?.optJSONObject("features") ?: JSONObject()
        // Now-playing fields, program, shows_residents, history and push are read only from the
        // root.
        val nowPlayingFields = root.optJSONObject("now_playing")?.optJSONObject("fields") ?: JSONObject()
        val program = root.optJSONObject("program") ?: JSONObject()
        val showsResidents = root.optJSONObject("shows_residents") ?: JSONObject()
        val history = root.optJSONObject("history") ?: JSONObject()
        val push = root.optJSONObject("push") ?: JSONObject()
        val pushTypes = push.optJSONObject("types") ?: JSONObject()
        val legal = root.optJSONObject("legal") ?: data?.optJSONObject("legal") ?: JSONObject()
        // Contact, legal and social details are nested inside whichever info section was found.
        val info = root.optJSONObject("info") ?: app.optJSONObject("info") ?: data?.optJSONObject("info") ?: JSONObject()
        val contact = info.optJSONObject("contact") ?: JSONObject()
        val infoLegal = info.optJSONObject("legal") ?: JSONObject()
        val social = info.optJSONObject("social") ?: JSONObject()
        val endpoints = root.optJSONObject("endpoints") ?: data?.optJSONObject("endpoints") ?: JSONObject()
        // Only qualities whose entry parses get a key, in the order hq, standard, mobile; a
        // missing or blank entry leaves that quality out.
        val parsedStreams = buildMap {
            parseStream(streams, "hq", StreamQuality.HQ)?.let { put(StreamQuality.HQ, it) }
            parseStream(streams, "standard", StreamQuality.STANDARD)?.let { put(StreamQuality.STANDARD, it) }
            parseStream(streams, "mobile", StreamQuality.MOBILE)?.let { put(StreamQuality.MOBILE, it) }
        }
        // Defaults apply per field. api_version tries the root, then app, then "v1". The update
        // URL takes the first usable value of url, store_url and android_url.
        return AppConfig(
            configVersion = root.optInt("config_version", 0),
            apiVersion = root.nullable("api_version") ?: app.nullable("api_version") ?: "v1",
            generatedAt = root.nullable("generated_at"),
            appName = app.optString("name", "Example Radio"),
            currentVersion = app.nullable("current_version"),
            minimumVersion = app.nullable("minimum_version"),
            maintenanceEnabled = maintenance.optBoolean("enabled"),
            maintenanceMessage = maintenance.nullable("message"),
            update = UpdateConfig(
                available = update.optBoolean("available"),
                required = update.optBoolean("required"),
                latestVersion = update.nullable("latest_version"),
                minimumVersion = update.nullable("minimum_version"),
                message = update.nullable("message"),
                url = update.nullable("url", "store_url", "android_url")
            ),
            defaultQuality = StreamQuality.fromApi(streams.optString("default", "auto")),
            fallbackQuality = StreamQuality.fromApi(streams.optString("fallback", "standard")).takeIf {
                // AUTO is not allowed as a fallback. For example, "fallback": "auto" ends up as
                // STANDARD.
                it != StreamQuality.AUTO
            } ?: StreamQuality.STANDARD,
            fallbackUrl = streams.nullable("fallback_url"),
            preferHqWifi = streams.optBoolean("prefer_hq_wifi", true),
            streams = parsedStreams,
            features = AppFeatures(
                live = features.optBoolean("live", true),
                program = features.optBoolean("program", true),
                shows = features.optBoolean("shows", true),
                residents = features.optBoolean("residents", true),
                history = features.optBoolean("history", true),
                profile = features.optBoolean("profile", false),
                favorites = features.optBoolean("favorites", false),
                reminders = features.optBoolean("reminders", false),
                push = features.optBoolean("push", false),
                androidAuto = features.optBoolean("android_auto", false),
                djplay = features.optBoolean("djplay", false)
            ),
            navigation = root.optJSONArray("navigation").parseKeyLabelList(),
            homeModules = root.optJSONArray("home_modules").parseHomeModules(),
            nowPlayingFields = NowPlayingFields(
                artist = nowPlayingFields.optBoolean("artist", true),
                track = nowPlayingFields.optBoolean("track", true),
                cover = nowPlayingFields.optBoolean("cover", true),
                show = nowPlayingFields.optBoolean("show", true),
                resident = nowPlayingFields.optBoolean("resident", true),
                startTime = nowPlayingFields.optBoolean("start_time", true),
                endTime = nowPlayingFields.optBoolean("end_time", true),
                progress = nowPlayingFields.optBoolean("progress", true),
                type = nowPlayingFields.optBoolean("type", true)
            ),
            program = ProgramConfig(
                enabled = program.optBoolean("enabled", true),
                daysAhead = program.intValue("days_ahead", 7),
                showPast = program.optBoolean("show_past"),
                highlightCurrent = program.optBoolean("highlight_current", true),
                includeSpecial = program.optBoolean("include_special", true),
                includeReplacements = program.optBoolean("include_replacements", true)
            ),
            showsResidents = ShowsResidentsConfig(
                showsEnabled = showsResidents.optBoolean("shows_enabled", true),
                residentsEnabled = showsResidents.optBoolean("residents_enabled", true),
                featuredShowIds = showsResidents.optJSONArray("featured_show_ids").longList(),
                featuredResidentIds = showsResidents.optJSONArray("featured_resident_ids").longList(),
                sort = showsResidents.optString("sort", "featured_first"),
                homeLimit = showsResidents.intValue("home_limit", 6),
                detailPages = showsResidents.optBoolean("detail_pages", true),
                showSets = showsResidents.optBoolean("show_sets", true),
                allowDjplay = showsResidents.optBoolean("allow_djplay")
            ),
            history = HistoryConfig(
                enabled = history.optBoolean("enabled", true),
                limit = history.intValue("limit", 30),
                period = history.optString("period", "7d"),
                showCover = history.optBoolean("show_cover", true),
                markLongform = history.optBoolean("mark_longform", true),
                allowExternalLinks = history.optBoolean("allow_external_links", true)
            ),
            push = PushConfig(
                general = pushTypes.optBoolean("general"),
                showNow = pushTypes.optBoolean("show_now"),
                showReminders = pushTypes.optBoolean("show_reminders"),
                residentOnAir = pushTypes.optBoolean("resident_on_air"),
                specialProgram = pushTypes.optBoolean("special_program"),
                technical = pushTypes.optBoolean("technical"),
                notice = push.nullable("notice")
            ),
            legal = LegalLinks(
                support = legal.nullable("support") ?: contact.nullable("url"),
                privacy = legal.nullable("privacy") ?: infoLegal.nullable("privacy"),
                imprint = legal.nullable("imprint") ?: infoLegal.nullable("imprint")
            ),
            info = AppInfoConfig(
                website = info.nullable("website"),
                contactUrl = contact.nullable("url"),
                email = contact.nullable("email"),
                supportEmail = contact.nullable("support_email"),
                phone = contact.nullable("phone"),
                social = social.stringMap()
            ),
            endpoints = AppEndpoints(
                config = endpoints.nullable("config").normalizeEndpoint("config"),
                nowPlaying = endpoints.nullable("now_playing").normalizeEndpoint("now_playing"),
                program = endpoints.nullable("program").normalizeEndpoint("program"),
                shows = endpoints.nullable("shows").normalizeEndpoint("shows"),
                residents = endpoints.nullable("residents").normalizeEndpoint("residents"),
                history = endpoints.nullable("history").normalizeEndpoint("history"),
                news = endpoints.nullable("news").normalizeEndpoint("news")
            )
        )
    }

    /**
     * An object gives full settings, and a non-blank string is taken as the URL. Any other type,
     * or a missing key, gives null. The label defaults to the key with its first letter
     * capitalised, so "hq" becomes "Hq". A bitrate of zero or less becomes null. In object form a
     * missing url becomes an empty string, not null.
     */
    private fun parseStream(parent: JSONObject, key: String, quality: StreamQuality): StreamConfig? {
        return when (val raw = parent.opt(key)) {
            is JSONObject -> StreamConfig(
                quality = quality,
                enabled = raw.optBoolean("enabled", true),
                label = raw.optString("label", key.replaceFirstChar { it.uppercase() }),
                bitrateKbps = raw.optInt("bitrate", 0).takeIf { it > 0 },
                url = raw.optString("url", "")
            )

            is String -> if (raw.isBlank()) {
                // A blank string is treated like a missing stream.
                null
            } else {
                StreamConfig(
                    quality = quality,
                    enabled = true,
                    label = key.replaceFirstChar { it.uppercase() },
                    bitrateKbps = null,
                    url = raw
                )
            }

            else -> null
        }
    }

    /**
     * optString yields "" for missing keys and the text "null" for JSON null, so both are skipped.
     * The first key in argument order with a usable value wins.
     */
    private fun JSONObject.nullable(vararg keys: String): String? =
        keys.asSequence()
            .map { optString(it) }
            .firstOrNull { it.isNotBlank() && it != "null" }

    private fun JSONArray?.longList(): List<Long> {
        if (this == null) return emptyList()
        // Long.MIN_VALUE marks entries that cannot be read as a number, and those are dropped. An
        // entry that really equals Long.MIN_VALUE is dropped as well.
        return (0 until length()).mapNotNull { optLong(it, Long.MIN_VALUE).takeIf { id -> id != Long.MIN_VALUE } }
    }

    /**
     * Numbers are truncated, so 7.9 gives 7. Strings must be whole integers: "7" gives 7, while
     * "7.0" or "seven" give the default. Any other type gives the default.
     */
    private fun JSONObject.intValue(key: String, default: Int): Int = when (val value = opt(key)) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: default
        else -> default
    }

    // A configured non-blank value wins; otherwise the built-in endpoint for the key is used.
    private fun String?.normalizeEndpoint(key: String): String? {
        // An unknown key has no built-in endpoint, so a blank value for it yields null.
        val canonical = when (key) {
            "config" -> BOOTSTRAP_URL
            "now_playing" -> "https://radio.example/api/v1/app/now-playing"
            "program" -> "https://radio.example/api/v1/app/program"
            "shows" -> "https://radio.example/api/v1/app/shows"
            "residents" -> "https://radio.example/api/v1/app/residents"
            "history" -> "https://radio.example/api/v1/app/history"
            "news" -> "https://radio.example/api/v1/app/news"
            else -> null
        }
        return if (isNullOrBlank()) canonical else this
    }

    /**
     * Non-object elements and items with a blank key or label are skipped. Array order is kept,
     * and duplicates are not removed.
     */
    private fun JSONArray?.parseKeyLabelList(): List<NavigationItem> {
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length()) {
                val item = optJSONObject(i) ?: continue
                val key = item.optString("key")
                val label = item.optString("label")
                if (key.isNotBlank() && label.isNotBlank()) add(NavigationItem(key, label))
            }
        }
    }

    /**
     * Uses the same filtering rules as the navigation list, but builds HomeModule entries.
     */
    private fun JSONArray?.parseHomeModules(): List<HomeModule> {
        if (this == null) return emptyList()
        return buildList {
            for (i in 0 until length()) {
                val item = optJSONObject(i) ?: continue
                val key = item.optString("key")
                val label = item.optString("label")
                if (key.isNotBlank() && label.isNotBlank()) add(HomeModule(key, label))
            }
        }
    }

    /**
     * Values are read as text, so numbers become strings. Blank values and JSON null are left out.
     */
    private fun JSONObject.stringMap(): Map<String, String> = buildMap {
        val keys = keys()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = optString(key)
            if (value.isNotBlank() && value != "null") put(key, value)
        }
    }

    companion object {
        /**
         * Used both for the fetch in load and as the default config endpoint.
         */
        const val BOOTSTRAP_URL = "https://radio.example/api/v1/app/config"
        private const val PREFS = "app_bootstrap"
        /**
         * Written only after a successful parse in load.
         */
        private const val KEY_JSON = "last_successful_json"
    }
}
