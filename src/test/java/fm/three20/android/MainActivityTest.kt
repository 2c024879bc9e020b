/*
 * Robolectric UI tests that launch MainActivity against CmsStub with PlaybackService bound, then
 * drive the Compose tree by visible text or content description. setUp starts the stub and binds
 * the service before each test. launch builds the activity from the launcher intent and, unless
 * the CMS is expected to be down, waits until now-playing data is shown. waitFor hands idleUntil a
 * description and the texts function and idles Compose before each check. The cms.data system
 * property selects the stub's data directory; serveConfig and the unreachable-CMS test change it,
 * and tearDown clears it.
 */
package fm.three20.android

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import fm.three20.android.playback.PlaybackService
import fm.three20.android.push.CmsPush
import fm.three20.stubs.CmsStub
import java.io.File
import java.nio.file.Files
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** MainActivity against the CMS stand-in, with PlaybackService bound as Android would bind it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class MainActivityTest {
    // Runs compositions on a test clock that every test starts afresh.
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var serviceController: ServiceController<PlaybackService>
    /**
     * A getter, so each access reads the service from the controller bound in the current test.
     */
    private val service: PlaybackService get() = serviceController.get()
    /**
     * Assigned by launch; the update test calls launch twice and so reassigns it.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        CmsStub.start()
        serviceController = bindPlaybackService(app)
    }

    @After
    fun tearDown() {
        // media3 keeps session ids for the whole process: release the session as Android would
        serviceController.destroy()
        // Clears any data directory a test pointed the stub at, so the next test starts from the
        // default data.
        System.clearProperty("cms.data")
    }

    private fun launch(cmsUp: Boolean = true): MainActivity {
        // The package manager's launcher intent starts the activity as the home screen would; !!
        // fails the test at once if no launcher activity is declared.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        controller = Robolectric.buildActivity(MainActivity::class.java, launcher).setup()
        // Waits until the stub's now-playing artist is on screen, so tests start with config and
        // now-playing data loaded.
        if (cmsUp) waitFor("now playing from the CMS") { shown("Marla Voss") }
        return controller.get()
    }

    private fun waitFor(what: String, condition: () -> Boolean) =
        idleUntil(what = what, state = ::texts) { compose.waitForIdle(); condition() }

    /**
     * Matches either text or content description. With enabled set, the node must also be enabled,
     * which lets the play test wait until the button becomes usable.
     */
    private fun shown(label: String, enabled: Boolean = false) = compose.onAllNodes(
        (hasText(label) or hasContentDescription(label)).let { if (enabled) it and isEnabled() else it },
    ).fetchSemanticsNodes().isNotEmpty()

    /**
     * AlertDialog content lives in its own window, so the texts of the latest dialog are added,
     * but only while it is showing.
     */
    private fun texts(): List<String> =
        composeTexts(controller.get().window.decorView) +
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let(::composeTexts).orEmpty()

    private fun click(label: String) {
        // Searches the unmerged tree and takes the first match, so a label inside a merged
        // clickable node, or one shown twice, can still be clicked.
        compose.onAllNodes(hasText(label) or hasContentDescription(label), useUnmergedTree = true).onFirst().performClick()
    }

    @Test
    fun tabsFollowTheBarAndIgnoreUnknownPushDestinations() {
        launch()
        assertTrue(texts().containsAll(listOf("320 FM", "Live", "Programm", "Recently Played", "Info")))
        click("Programm")
        waitFor("program tab") { shown("Heute") }
        // A new intent with an unknown destination must leave the tab alone, so the same
        // program-tab check passes before and after it.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(CmsPush.EXTRA_DESTINATION, "shows").putExtra(CmsPush.EXTRA_MESSAGE_ID, "x"))
        waitFor("program tab kept") { shown("Heute") }
        click("Info & Kontakt")
        waitFor("info from the top bar") { shown("320 FM Android") }
    }

    @Test
    fun unreachableCmsShowsANoticeThatReloads() {
        // An empty temp directory as data leaves the stub with nothing to serve, so this launch
        // does not wait for now-playing.
        System.setProperty("cms.data", Files.createTempDirectory("empty").toString())
        launch(cmsUp = false)
        waitFor("notice") { shown("CMS nicht erreichbar") }
        // The property is cleared before the reload click so the stub serves its default data; the
        // reload must then remove the notice and show the resolved quality label.
        System.clearProperty("cms.data")
        click("Aktualisieren")
        waitFor("config loaded") { !shown("CMS nicht erreichbar") && shown("AUTO · STANDARD · 128 kbps") }
    }

    @Test
    fun liveTabShowsNowPlayingAndPlaysThroughTheController() {
        launch()
        waitFor("program") { shown("Danach") }
        val texts = texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Kanalufer", "AUTO · STANDARD · 128 kbps", "Rotation", "DJ Lena Berg", "Jetzt", "Danach", "06:00  Rotation", "20:00  Nachtschicht")))
        // The play button stays disabled until both a controller and a stream exist, so the test
        // waits for the enabled node before clicking.
        waitFor("controller") { shown("Abspielen", enabled = true) }
        click("Abspielen")
        // single() also checks that the service holds exactly one session.
        val player = service.sessions.single().player
        // playWhenReady together with the live media id shows that startOrResumeLive set the live
        // item and started playback.
        waitFor("live item") { player.playWhenReady && player.currentMediaItem?.mediaId == "320fm-live" }
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.toString().startsWith("https://radio.example/stream/"))
    }

    @Test
    fun programReminderIsSetAndRemoved() {
        launch()
        click("Programm")
        waitFor("program") { shown("Nachtschicht") }
        assertTrue(texts().containsAll(listOf("LIVE", "Entfällt", "Sonntagsfrühstück")))
        // Clicks the first 15-minute offer in the list.
        click("15 Min.")
        waitFor("reminder") { shown("Erinnerung 15 Min. vorher") }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Exactly one alarm is scheduled for the reminder; the removal below must leave none.
        assertEquals(1, alarms.scheduledAlarms.size)
        // without exact alarms and notification permission the setup hint offers both settings
        assertTrue(texts().containsAll(listOf("Wecker & Erinnerungen erlauben", "Benachrichtigungen aktivieren")))
        // This clicks the setup row's later button, which clears the setup hint.
        click("Später")
        waitFor("screen") { !shown("Benachrichtigungen aktivieren") }
        click("Entfernen")
        waitFor("reminder removed") { !shown("Erinnerung 15 Min. vorher") }
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun historyAndInfoShowTheCmsData() {
        launch()
        click("Recently Played")
        waitFor("history") { shown("Hafenlicht") }
        val history = texts()
        assertTrue(history.containsAll(listOf("Teo Brandt", "21:04", "Nachtschicht vom 31.05.")))
        // Exactly one history item in the stub data has a replay audio URL.
        assertEquals(1, history.count { it == "Replay" })
        click("Info")
        waitFor("info") { shown("320 FM Android") }
        assertTrue(texts().containsAll(listOf("Website", "E-Mail", "Telefon", "Instagram", "Datenschutz", "Impressum", "Benachrichtigungen", "App-Updates")))
        click("Impressum")
        // Robolectric records started activities instead of launching them, and
        // nextStartedActivity takes them in order, so each click is checked against its own
        // intent.
        val started = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://radio.example/impressum", started.dataString)
        click("Telefon")
        assertEquals("tel:+49 30 3200320", shadowOf(controller.get()).nextStartedActivity.dataString)
    }

    @Test
    fun updatePromptsMaintenanceAndTabsFollowTheConfig() {
        // The first launch gets an optional update (only latest_version is set) and maintenance
        // enabled.
        serveConfig(
            """{"update":{"latest_version":"1.2.0","message":"Neue Funktionen"},
               "app":{"name":"320 FM","maintenance":{"enabled":true,"message":"Wartung heute Nacht"}}}""",
        )
        launch()
        waitFor("optional update") { shown("Update verfügbar") }
        assertTrue(texts().containsAll(listOf("Version 1.2.0", "Neue Funktionen", "Jetzt aktualisieren")))
        click("Später")
        waitFor("put off") { !shown("Update verfügbar") }
        assertTrue(shown("Wartung heute Nacht"))
        click("Schließen")
        waitFor("maintenance hidden") { !shown("Wartung heute Nacht") }
        // The first activity is torn down so the second launch reads the newly served config from
        // scratch.
        controller.pause().stop().destroy()

        // A minimum version makes the update required and history is switched off, so there must
        // be no later button and no history tab.
        serveConfig("""{"update":{"minimum_version":"1.1.0","url":"https://beispielradio.example/downloads/320fm-1.1.0.apk"},"features":{"history":false}}""")
        launch()
        waitFor("required update") { shown("Update verfügbar") }
        assertFalse(shown("Später"))
        assertFalse(shown("Recently Played"))
        // Confirming starts the download flow. Once the updater's dialog shows, UpdatePrompt hides
        // itself.
        click("Jetzt aktualisieren")
        waitFor("download dialog") { shown("App-Update von 320 FM") }
        assertFalse(shown("Update verfügbar"))
    }

    /** Points the stand-in at a copy of its data whose config has these top-level sections replaced. */
    private fun serveConfig(sections: String) {
        val dir = Files.createTempDirectory("cms").toFile()
        // Copies the stub's whole data directory, so every other file keeps its default content
        // and only config.json changes.
        File("stubs/cms-data").listFiles()!!.forEach { it.copyTo(File(dir, it.name)) }
        val config = File(dir, "config.json")
        val json = JSONObject(config.readText())
        // Each top-level key in sections replaces the whole section of that name, so nested fields
        // of a replaced section are lost unless they are repeated; sections that are not named
        // stay as they were.
        JSONObject(sections).let { changes -> changes.keys().forEach { json.put(it, changes.get(it)) } }
        config.writeText(json.toString())
        System.setProperty("cms.data", dir.path)
    }
}
