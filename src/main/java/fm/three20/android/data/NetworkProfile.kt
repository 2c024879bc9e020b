package fm.three20.android.data

/**
 * OFFLINE covers both no active network and one without internet.
 */
enum class NetworkProfile {
    UNMETERED,
    METERED,
    OFFLINE,
    UNKNOWN,
}
