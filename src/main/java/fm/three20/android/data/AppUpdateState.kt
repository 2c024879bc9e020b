/*
 * Carries the outcome of evaluateUpdateState: the requirement level, the installed and target
 * versions, a message and a link.
 */
package fm.three20.android.data

data class AppUpdateState(
    val requirement: UpdateRequirement,
    val installedVersion: String,
    val targetVersion: String? = null,
    val message: String? = null,
    val url: String? = null,
)
