/*
 * Decides whether the installed app needs an update by checking an optional config against the
 * installed version. Minimum and latest targets come from the config's update section, falling
 * back to its top-level version fields. Both are checked through compareAppVersions, which parses
 * each string with ParsedVersion and orders it by numeric parts first, then by pre-release
 * identifiers.
 */
package fm.three20.android.data

fun evaluateUpdateState(
    config: AppConfig?,
    installedVersion: String,
): AppUpdateState {
    // With no config there is nothing to compare against, so no update is asked for.
    if (config == null) return AppUpdateState(UpdateRequirement.NONE, installedVersion)
    // Blank strings count as absent, so a blank update.minimumVersion falls back to
    // config.minimumVersion.
    val minimum = config.update.minimumVersion?.takeIf { it.isNotBlank() } ?: config.minimumVersion?.takeIf { it.isNotBlank() }
    val latest = config.update.latestVersion?.takeIf { it.isNotBlank() } ?: config.currentVersion?.takeIf { it.isNotBlank() }
    // A null minimum yields null here, and == true turns that into false.
    val belowMinimum = minimum?.let { compareAppVersions(installedVersion, it) < 0 } == true
    val behindLatest = latest?.let { compareAppVersions(installedVersion, it) < 0 } == true
    val requirement = when {
        belowMinimum -> UpdateRequirement.REQUIRED
        // The required flag forces REQUIRED only when the app is behind latest, or when the config
        // gives no version target at all.
        config.update.required && (behindLatest || (latest == null && minimum == null)) -> UpdateRequirement.REQUIRED
        // Without a latest version, the available flag alone makes the update optional.
        behindLatest || (config.update.available && latest == null) -> UpdateRequirement.OPTIONAL
        else -> UpdateRequirement.NONE
    }
    return AppUpdateState(
        requirement = requirement,
        installedVersion = installedVersion,
        targetVersion = if (belowMinimum) minimum else latest,
        message = config.update.message,
        url = config.update.url ?: config.info.website,
    )
}

/**
 * Compares two version strings: numeric core parts first (missing parts count as 0),
 * then pre-release identifiers, where a release ranks above any pre-release.
 */
fun compareAppVersions(left: String, right: String): Int {
    val leftVersion = ParsedVersion.parse(left)
    val rightVersion = ParsedVersion.parse(right)
    val coreLength = maxOf(leftVersion.core.size, rightVersion.core.size)
    for (index in 0 until coreLength) {
        // For 1.2 against 1.2.0, the missing third part reads as 0, so the cores are equal.
        val leftPart = leftVersion.core.getOrElse(index) { 0 }
        val rightPart = rightVersion.core.getOrElse(index) { 0 }
        if (leftPart != rightPart) return leftPart.compareTo(rightPart)
    }
    // For example, 1.0.0 outranks 1.0.0-rc.1.
    if (leftVersion.preRelease.isEmpty() && rightVersion.preRelease.isNotEmpty()) return 1
    if (leftVersion.preRelease.isNotEmpty() && rightVersion.preRelease.isEmpty()) return -1
    val preReleaseLength = maxOf(leftVersion.preRelease.size, rightVersion.preRelease.size)
    for (index in 0 until preReleaseLength) {
        val leftId = leftVersion.preRelease.getOrNull(index)
        val rightId = rightVersion.preRelease.getOrNull(index)
        // When every shared identifier matches, the shorter list ranks lower, so alpha sorts
        // before alpha.1.
        if (leftId == null && rightId != null) return -1
        if (leftId != null && rightId == null) return 1
        if (leftId != null && rightId != null) {
            val leftNumber = leftId.toIntOrNull()
            val rightNumber = rightId.toIntOrNull()
            // Numeric identifiers rank below alphanumeric ones.
            val result = when {
                leftNumber != null && rightNumber != null -> leftNumber.compareTo(rightNumber)
                leftNumber != null -> -1
                rightNumber != null -> 1
                else -> leftId.compareTo(rightId, ignoreCase = true)
            }
            if (result != 0) return result
        }
    }
    return 0
}
