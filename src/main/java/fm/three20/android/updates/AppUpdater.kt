/*
 * Downloads an app update APK through the system DownloadManager, checks it against the installed
 * app and hands it to the package installer. download validates the URL, enqueues the request and
 * stores its id and version in shared preferences. refresh, meant to be called repeatedly, polls
 * that id and turns the cursor row into a DownloadState; once the download finishes, it verifies
 * package name, version and signer fingerprints before reporting ready. cancel clears the stored
 * id, the stall-tracking fields and the state, and install opens the verified file through a
 * FileProvider. state and visible are Compose state, so the UI recomposes whenever a step changes
 * them.
 */
package fm.three20.android.updates

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.core.content.edit
import fm.three20.android.data.AppUpdateState
import java.io.File
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * installedVersionCode is the baseline that a downloaded APK's version code must exceed, otherwise
 * refresh treats the download as obsolete.
 */
class AppUpdater(context: Context, private val installedVersionCode: Int = 39) {
    private val app = context.applicationContext
    private val manager = app.getSystemService(DownloadManager::class.java)
    /**
     * Holds only "id" and "version" of the current download, so refresh can pick it up again after
     * this object is recreated; an id of -1 means no download is stored.
     */
    private val prefs = app.getSharedPreferences("app_update_download", Context.MODE_PRIVATE)
    var state by mutableStateOf(DownloadState()); private set
    var visible by mutableStateOf(false)

    /**
     * The getter resolves the path again on each access; it must match the destination given to
     * the request in download.
     */
    private val file: File get() = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/update.apk")
    /**
     * Id whose APK already passed the checks, letting refresh skip re-verification;
     * previousProgress and progressChangedAt record when the byte count last moved.
     */
    private var validatedId = -1L
    private var previousProgress: Long? = null
    private var progressChangedAt = SystemClock.elapsedRealtime()

    fun download(update: AppUpdateState) {
        visible = true
        val id = prefs.getLong("id", -1L)
        // While a stored download is running or ready, a second call only shows the panel again.
        if (id != -1L && state.phase in listOf("downloading", "ready")) return
        if (!isTrustedUpdateUrl(update.url) || update.targetVersion.isNullOrBlank()) {
            state = DownloadState("error", null, "Kein gültiger Download für dieses Update hinterlegt.")
            return
        }
        try {
            // cancel removes any earlier download, clears the preferences and hides the panel,
            // which is why visible is set to true again after enqueueing.
            cancel()
            file.parentFile?.mkdirs()
            file.delete()
            val item = DownloadManager.Request(Uri.parse(update.url))
                .setTitle("320 FM ${update.targetVersion}")
                .setDescription("App-Update wird heruntergeladen")
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "updates/update.apk")
                .setAllowedOverMetered(true)
                .setAllowedOverRoaming(false)
            val downloadId = manager.enqueue(item)
            // The version is kept so refresh can compare it with the APK's versionName once the
            // download finishes.
            prefs.edit().putLong("id", downloadId).putString("version", update.targetVersion).apply()
            state = DownloadState("downloading", null, "Download wird gestartet …", update.targetVersion)
            visible = true
        } catch (_: Throwable) {
            error("Download konnte nicht gestartet werden. Bitte erneut versuchen.")
        }
    }

    suspend fun refresh() {
        val id = prefs.getLong("id", -1L)
        // Returns early when nothing is stored, or when this id was already validated and the
        // state is still ready, so no query is needed.
        if (id == -1L || id == validatedId && state.phase == "ready") return
        val version = prefs.getString("version", "").orEmpty()
        var downloadedBytes: Long? = null
        // The cursor query runs on the IO dispatcher, and any exception becomes an error snapshot
        // instead of propagating.
        val snapshot = withContext(Dispatchers.IO) { runCatching {
            manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                if (!cursor.moveToFirst()) return@runCatching DownloadState("error", null, "Download nicht mehr vorhanden.")
                val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                downloadedBytes = bytes
                val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                when (status) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // The APK must match package name, version name and share a signer with the installed app
                        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
                        val archive = app.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
                        val installed = app.packageManager.getPackageInfo(app.packageName, flags)
                        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive?.longVersionCode else @Suppress("DEPRECATION") archive?.versionCode?.toLong()
                        val archiveSigners = archive?.signerSha256s().orEmpty()
                        val installedSigners = installed.signerSha256s()
                        // A null archive, meaning the file could not be parsed, also fails here
                        // because its null packageName differs from the app's; past this branch,
                        // archive is smart-cast to non-null.
                        if (archive?.packageName != app.packageName || archive.versionName != version) {
                            DownloadState("error", null, "Die heruntergeladene Datei ist kein passendes 320-FM-Update.")
                        } else if (archiveSigners.isEmpty() || installedSigners.isEmpty() || archiveSigners.intersect(installedSigners).isEmpty()) {
                            DownloadState("error", null, "Die Signatur des Updates stimmt nicht mit der installierten 320-FM-App überein.")
                        } else if ((archiveVersion ?: 0L) <= installedVersionCode) {
                            // Reached only when the version code is not above
                            // installedVersionCode; a missing code counts as 0, so that case is
                            // also treated as obsolete.
                            DownloadState("obsolete", null, "Diese Version ist bereits installiert.")
                        } else DownloadState("ready", 100, "Download vollständig. Android bestätigt die Installation.", version)
                    }
                    DownloadManager.STATUS_FAILED -> DownloadState("error", null, "Download fehlgeschlagen. Bitte Verbindung und freien Speicher prüfen.", version)
                    DownloadManager.STATUS_PAUSED -> DownloadState("downloading", null, "Download wartet auf eine Verbindung. Abbrechen ist jederzeit möglich.", version)
                    else -> DownloadState("downloading", total.takeIf { it > 0 }?.let { ((bytes * 100) / it).toInt().coerceIn(0, 100) }, "Update wird heruntergeladen …", version)
                }
            }
        }.getOrElse { DownloadState("error", null, "Downloadstatus konnte nicht gelesen werden.") } }
        // If cancel or a new download replaced the stored id while the query ran, this snapshot is
        // stale and is dropped.
        if (id != prefs.getLong("id", -1L)) return
        if (snapshot.phase == "obsolete") {
            // cancel resets the state and hides the panel, so an already installed version is
            // never offered.
            cancel(); return
        }
        // Give up when the downloaded bytes have not changed for two minutes; the percent stays
        // null while the total size is unknown.
        if (snapshot.phase == "downloading" && downloadedBytes == previousProgress && SystemClock.elapsedRealtime() - progressChangedAt > 120_000) {
            cancel(); error("Der Download macht keinen Fortschritt. Bitte Verbindung prüfen und erneut starten."); return
        }
        // previousProgress starts as null, so the first byte count read always counts as a change
        // and restarts the two-minute window.
        if (snapshot.phase == "downloading" && downloadedBytes != previousProgress) { previousProgress = downloadedBytes; progressChangedAt = SystemClock.elapsedRealtime() }
        state = snapshot
        // Clearing the preferences makes later refresh calls return early, so the error state
        // stays until download or cancel runs.
        if (snapshot.phase == "error") { runCatching { manager.remove(id) }; prefs.edit { clear() } }
        if (snapshot.phase == "ready") validatedId = id
    }

    fun cancel() {
        val id = prefs.getLong("id", -1L)
        if (id != -1L) runCatching { manager.remove(id) }
        prefs.edit { clear() }
        validatedId = -1L; previousProgress = null; progressChangedAt = SystemClock.elapsedRealtime(); state = DownloadState(); visible = false
    }

    /**
     * Reports whether the user allows this app to request package installs; install does not check
     * this itself.
     */
    fun canInstall() = app.packageManager.canRequestPackageInstalls()

    fun install() {
        if (state.phase != "ready") return
        try {
            // The authority is the package name plus ".updates". The intent grants the installer
            // read access to the content URI, and FLAG_ACTIVITY_NEW_TASK is needed because the
            // activity starts from the application context.
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", file)
            app.startActivity(Intent(Intent.ACTION_VIEW).apply { setDataAndType(uri, "application/vnd.android.package-archive"); addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION) })
        } catch (_: Throwable) { error("Android konnte die Installation nicht öffnen. Bitte erneut versuchen.") }
    }

    /**
     * Unlike the error branch in refresh, this leaves the stored id in place, so a later refresh
     * can overwrite this state while a download is still recorded.
     */
    fun error(message: String) { state = DownloadState("error", null, message); visible = true }
}

// Only HTTPS APK downloads below /downloads/ on the known hosts, without user info or a custom port.
fun isTrustedUpdateUrl(value: String?): Boolean {
    return runCatching {
        // A null value returns false. A string that URI cannot parse throws inside runCatching,
        // which also yields false, and a port of -1 means none was given.
        val url = URI(value ?: return@runCatching false)
        url.scheme == "https" &&
            setOf("beispielradio.example", "app.beispielradio.example").contains(url.host) &&
            url.userInfo == null && (url.port == -1 || url.port == 443) &&
            url.path.startsWith("/downloads/") && url.path.endsWith(".apk")
    }.getOrDefault(false)
}

// Lowercase hex SHA-256 fingerprints of the package's signing certificates.
internal fun PackageInfo.signerSha256s(): Set<String> {
    val signatures: List<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        val signingInfo = signingInfo ?: return emptySet()
        // With several signers, the current signer set is used; a single signer contributes its
        // certificate history, which includes earlier certificates after key rotation.
        if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners.toList()
        else signingInfo.signingCertificateHistory.toList()
    } else {
        @Suppress("DEPRECATION") this.signatures?.toList().orEmpty()
    }
    // Each digest becomes a 64-character string, and duplicate certificates collapse into one set
    // entry.
    return signatures.map { signature ->
        MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }
    }.toSet()
}
