/*
 * Drives AppUpdater against Robolectric's shadow DownloadManager. download() enqueues the APK
 * request and stores its id in shared preferences, and each refresh() reads that request's status
 * and sizes into state. Between refreshes the tests edit the shadow request to simulate progress,
 * failure or an unknown size.
 */
package fm.three20.android.updates

import android.app.Application
import android.app.DownloadManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import fm.three20.android.data.AppUpdateState
import fm.three20.android.data.UpdateRequirement
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a shadow of the same DownloadManager the updater uses, so tests can read and change
     * the requests it enqueues.
     */
    private val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
    private val updater = AppUpdater(app)

    private fun update(url: String) = AppUpdateState(UpdateRequirement.OPTIONAL, "1.0.1", targetVersion = "1.1.0", url = url)

    @Test
    fun trustedDownloadIsEnqueuedAndFollowed() {
        val url = "https://beispielradio.example/downloads/app.apk"
        updater.download(update(url))
        assertEquals("downloading", updater.state.phase)
        // The test finds the request through the id that download() stored under "id"; -1 would
        // mean nothing was stored.
        val id = app.getSharedPreferences("app_update_download", 0).getLong("id", -1)
        val request = shadowOf(downloads.getRequest(id))
        assertEquals(url, request.uri.toString())

        request.status = DownloadManager.STATUS_RUNNING
        request.totalSize = 200
        request.bytesSoFar = 50
        runBlocking { updater.refresh() }
        // 50 of 200 bytes gives 25 percent.
        assertEquals(25, updater.state.percent)

        request.status = DownloadManager.STATUS_FAILED
        runBlocking { updater.refresh() }
        assertEquals("error", updater.state.phase)
        assertEquals(0, downloads.requestCount) // the failed download is removed
    }

    @Test
    fun downloadOfUnknownSizeIsNotCancelledWhileBytesArrive() {
        updater.download(update("https://beispielradio.example/downloads/app.apk"))
        val request = shadowOf(downloads.getRequest(app.getSharedPreferences("app_update_download", 0).getLong("id", -1)))
        request.status = DownloadManager.STATUS_RUNNING
        // A total size of -1 means the size is unknown, so no percent can be computed. The three
        // idle minutes run delayed main-looper work. The later growth to 5000 bytes must leave the
        // phase at downloading.
        request.totalSize = -1
        request.bytesSoFar = 50
        runBlocking { updater.refresh() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        request.bytesSoFar = 5_000
        runBlocking { updater.refresh() }
        assertEquals("downloading", updater.state.phase)
    }

    @Test
    fun untrustedUrlEndsInErrorWithoutDownload() {
        // The host only begins with the expected domain, so the URL must be rejected before
        // anything is enqueued.
        updater.download(update("https://beispielradio.example.evil.example/downloads/app.apk"))
        assertEquals("error", updater.state.phase)
        assertEquals(0, downloads.requestCount)
    }
}
