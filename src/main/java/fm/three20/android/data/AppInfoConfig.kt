/*
 * Holds optional website, contact, email, phone and social-link values, each defaulting to null or
 * an empty map.
 */
package fm.three20.android.data

data class AppInfoConfig(
    val website: String? = null,
    val contactUrl: String? = null,
    val email: String? = null,
    val supportEmail: String? = null,
    val phone: String? = null,
    val social: Map<String, String> = emptyMap(),
)
