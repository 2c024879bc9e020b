/*
 * Lists the stream quality tiers, with AUTO as the fallback.
 */
package fm.three20.android.data

enum class StreamQuality {
    AUTO,
    HQ,
    STANDARD,
    MOBILE;

    companion object {
        /**
         * Matching ignores case, so "Mobile" gives MOBILE, while null or any unknown string gives
         * AUTO.
         */
        fun fromApi(value: String?): StreamQuality {
            return when (value?.lowercase()) {
                "hq" -> HQ
                "standard" -> STANDARD
                "mobile" -> MOBILE
                else -> AUTO
            }
        }
    }
}
