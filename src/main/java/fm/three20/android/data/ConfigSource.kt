package fm.three20.android.data

/** Where the loaded config came from. */
enum class ConfigSource { NETWORK, CACHE, UNAVAILABLE }
