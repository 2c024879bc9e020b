/*
 * Holds the app's remote configuration, with a default for every field, and chooses which stream
 * to play. streamFor returns the requested quality directly, or for AUTO tries qualities in an
 * order that depends on the network. preferredStream applies defaultQuality through the same path.
 * enabledStream filters every lookup.
 */
package fm.three20.android.data

data class AppConfig(
    val configVersion: Int = 0,
    val apiVersion: String = "v1",
    val generatedAt: String? = null,
    val appName: String = "320 FM",
    val currentVersion: String? = null,
    val minimumVersion: String? = null,
    val maintenanceEnabled: Boolean = false,
    val maintenanceMessage: String? = null,
    val update: UpdateConfig = UpdateConfig(),
    val defaultQuality: StreamQuality = StreamQuality.AUTO,
    val fallbackQuality: StreamQuality = StreamQuality.STANDARD,
    val fallbackUrl: String? = null,
    val preferHqWifi: Boolean = true,
    val streams: Map<StreamQuality, StreamConfig> = emptyMap(),
    val features: AppFeatures = AppFeatures(),
    val navigation: List<NavigationItem> = emptyList(),
    val homeModules: List<HomeModule> = emptyList(),
    val nowPlayingFields: NowPlayingFields = NowPlayingFields(),
    val program: ProgramConfig = ProgramConfig(),
    val showsResidents: ShowsResidentsConfig = ShowsResidentsConfig(),
    val history: HistoryConfig = HistoryConfig(),
    val push: PushConfig = PushConfig(),
    val legal: LegalLinks = LegalLinks(),
    val info: AppInfoConfig = AppInfoConfig(),
    val endpoints: AppEndpoints = AppEndpoints()
) {
    /**
     * Returns null when no stream qualifies, as with the default empty streams map.
     */
    fun preferredStream(networkProfile: NetworkProfile = NetworkProfile.UNKNOWN): StreamConfig? {
        return streamFor(defaultQuality, networkProfile)
    }

    /**
     * A fixed quality never falls back: if that stream is missing or disabled, the result is null.
     */
    fun streamFor(quality: StreamQuality, networkProfile: NetworkProfile = NetworkProfile.UNKNOWN): StreamConfig? {
        if (quality != StreamQuality.AUTO) {
            return enabledStream(quality)
        }
        val order = when (networkProfile) {
            NetworkProfile.UNMETERED -> if (preferHqWifi) {
                listOf(StreamQuality.HQ, StreamQuality.STANDARD, StreamQuality.MOBILE)
            } else {
                listOf(fallbackQuality, StreamQuality.STANDARD, StreamQuality.HQ, StreamQuality.MOBILE)
            }
            // Example: on a metered network with the default STANDARD fallback, the order is
            // MOBILE, STANDARD, STANDARD, HQ, and distinct() below removes the repeated STANDARD.
            NetworkProfile.METERED -> listOf(StreamQuality.MOBILE, StreamQuality.STANDARD, fallbackQuality, StreamQuality.HQ)
            NetworkProfile.OFFLINE -> listOf(fallbackQuality, StreamQuality.STANDARD, StreamQuality.MOBILE, StreamQuality.HQ)
            NetworkProfile.UNKNOWN -> listOf(fallbackQuality, StreamQuality.STANDARD, StreamQuality.HQ, StreamQuality.MOBILE)
        }
        // Take the first enabled stream in the preferred order, else any enabled stream from best to worst
        return order.distinct().firstNotNullOfOrNull { quality ->
            enabledStream(quality)
        } ?: sequenceOf(StreamQuality.HQ, StreamQuality.STANDARD, StreamQuality.MOBILE)
            .mapNotNull(::enabledStream)
            .firstOrNull()
    }

    /**
     * A stream counts only when it is present in the map, enabled and has a non-blank URL;
     * otherwise this returns null and the caller moves on to the next quality.
     */
    private fun enabledStream(quality: StreamQuality): StreamConfig? {
        return streams[quality]?.takeIf { it.enabled && it.url.isNotBlank() }
    }
}
