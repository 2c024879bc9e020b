/*
 * Describes an update offer. By default there is no update, it is not required, and the versions,
 * message and URL are null.
 */
package fm.three20.android.data

data class UpdateConfig(
    val available: Boolean = false,
    val required: Boolean = false,
    val latestVersion: String? = null,
    val minimumVersion: String? = null,
    val message: String? = null,
    val url: String? = null,
)
