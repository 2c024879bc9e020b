/*
 * Pairs the loaded config, which may be null, with its source and an optional warning.
 */
package fm.three20.android.data

data class ConfigLoadResult(
    val config: AppConfig?,
    val source: ConfigSource,
    val warning: String? = null,
)
