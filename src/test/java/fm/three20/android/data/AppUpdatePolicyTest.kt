/*
 * Pins down the ordering of app version strings and the update requirement that
 * evaluateUpdateState derives from an AppConfig, checked against an installed version of 1.0.1.
 */
package fm.three20.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AppUpdatePolicyTest {
    @Test
    fun versionsCompareByNumericCoreThenPreRelease() {
        assertTrue(compareAppVersions("1.2.10", "1.3.0") < 0)
        assertTrue(compareAppVersions("1.2.10", "1.2.9") > 0)
        // Missing components count as zero, so "1.2" ties with "1.2.0".
        assertEquals(0, compareAppVersions("1.2", "1.2.0"))
        // A pre-release sorts before its release, and betas compare by number, so beta2 comes
        // before beta10 rather than after it as in text order.
        val ordered = listOf("1.1.0", "1.1.0-beta10", "1.1.0-alpha", "1.1.0-beta2").sortedWith(::compareAppVersions)
        assertEquals(listOf("1.1.0-alpha", "1.1.0-beta2", "1.1.0-beta10", "1.1.0"), ordered)
    }

    @Test
    fun requirementFollowsMinimumLatestAndFlags() {
        fun requirement(update: UpdateConfig) = evaluateUpdateState(AppConfig(update = update), "1.0.1").requirement
        // 1.0.1 lies below the minimum 1.1.0-beta2, so the minimum wins over the newer latest
        // version.
        assertEquals(UpdateRequirement.REQUIRED, requirement(UpdateConfig(minimumVersion = "1.1.0-beta2", latestVersion = "1.2.0")))
        assertEquals(UpdateRequirement.OPTIONAL, requirement(UpdateConfig(latestVersion = "1.0.2")))
        // The required flag alone does not force an update when latest equals the installed 1.0.1.
        assertEquals(UpdateRequirement.NONE, requirement(UpdateConfig(required = true, latestVersion = "1.0.1")))
        // available=true gives OPTIONAL even when no version is named.
        assertEquals(UpdateRequirement.OPTIONAL, requirement(UpdateConfig(available = true)))
        // A blank update-block minimum yields to the top-level one.
        assertEquals(UpdateRequirement.REQUIRED, evaluateUpdateState(AppConfig(minimumVersion = "1.1.0", update = UpdateConfig(minimumVersion = " ")), "1.0.1").requirement)
        val state = evaluateUpdateState(AppConfig(update = UpdateConfig(minimumVersion = "1.1.0")), "1.0.1")
        // With only a minimum set, that minimum becomes the target version.
        assertEquals("1.1.0", state.targetVersion)
    }
}
