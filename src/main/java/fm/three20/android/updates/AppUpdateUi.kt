/*
 * Supplies one AppUpdater to the composition, shows its update dialog, and offers a settings card
 * that checks for a newer app version. AppUpdateHost creates the updater, provides it through
 * LocalAppUpdater, calls refresh in a loop while the lifecycle is at least STARTED, and shows a
 * dialog driven by state.phase whenever visible is true. AppUpdateSettingsCard reads the same
 * updater from LocalAppUpdater, so it must sit inside the host's content. On demand it loads the
 * config, evaluates it against the installed version "1.0.1", and then either starts a download or
 * reopens the dialog.
 */
package fm.three20.android.updates

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import fm.three20.android.data.AppConfig
import fm.three20.android.data.ConfigRepository
import fm.three20.android.data.ConfigSource
import fm.three20.android.data.UpdateRequirement
import fm.three20.android.data.evaluateUpdateState
import fm.three20.android.ui.theme.BrandSilver
import fm.three20.android.ui.theme.BrandSurface
import fm.three20.android.ui.theme.BrandWhite
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * There is no default instance, so reading this outside AppUpdateHost's content throws.
 */
val LocalAppUpdater = staticCompositionLocalOf<AppUpdater> {
    throw IllegalStateException("AppUpdateHost missing")
}

@Composable
fun AppUpdateHost(content: @Composable () -> Unit) {
    val ctx = LocalContext.current
    // remember keeps one updater for the life of this host in the composition, so recomposition
    // reuses it and its state.
    val updater = remember { AppUpdater(ctx) }
    val owner = LocalLifecycleOwner.current
    // Returning from the "unknown sources" settings screen: install right away if it was granted.
    val installLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The activity result code is not read; canInstall is queried again, and if permission is
        // still missing nothing happens and the dialog stays on ready.
        if (updater.canInstall()) updater.install()
    }

    // Poll the updater state while the app is at least started.
    LaunchedEffect(owner, updater) {
        // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and starts it
        // again on the next start, so no polling runs in the background.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                updater.refresh()
                // The loop never exits by itself; it ends only through cancellation by
                // repeatOnLifecycle or by the effect leaving composition.
                delay(750)
            }
        }
    }

    CompositionLocalProvider(LocalAppUpdater provides updater) {
        content()
    }

    // The dialog is drawn after content and uses updater directly. Dismissing only sets visible to
    // false without calling cancel, so phase is kept and the settings card can reopen it.
    if (updater.visible) {
        val state = updater.state
        AlertDialog(
            onDismissRequest = { updater.visible = false },
            title = { Text("App-Update von 320 FM") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (state.version.isNotBlank()) Text("Version ${state.version}", color = BrandWhite)
                    Text(state.message, color = BrandSilver)
                    if (state.phase == "downloading") {
                        if (state.percent != null) {
                            // percent is scaled to the 0..1 fraction the indicator takes, e.g. 42
                            // gives 0.42; a null percent shows the indeterminate bar instead.
                            LinearProgressIndicator(progress = { state.percent / 100f }, modifier = Modifier.fillMaxWidth())
                            Text("${state.percent} %", color = BrandSilver)
                        } else LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    // This hint appears only when a download is ready but the install permission
                    // has not been granted yet.
                    if (state.phase == "ready" && !updater.canInstall()) Text("Bitte 320 FM einmalig erlauben, App-Updates zu installieren. Danach bestätigt Android jedes Update einzeln.", color = BrandSilver)
                }
            },
            confirmButton = {
                when (state.phase) {
                    "ready" -> TextButton(onClick = {
                        if (updater.canInstall()) updater.install() else {
                            // The package: Uri opens the permission page for this app. If the
                            // activity cannot be started, any Throwable is caught and passed to
                            // updater.error instead of crashing.
                            try { installLauncher.launch(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))) } catch (_: Throwable) { updater.error("Die Android-Installationsfreigabe konnte nicht geöffnet werden.") }
                        }
                    }) { Text(if (updater.canInstall()) "Installieren" else "Installation erlauben") }
                    "error" -> TextButton(onClick = { updater.cancel() }) { Text("Schließen") }
                    else -> TextButton(onClick = { updater.visible = false }) { Text("OK") }
                }
            },
            dismissButton = {
                if (state.phase in listOf("downloading", "ready")) TextButton(onClick = { updater.cancel() }) { Text("Abbrechen") }
            },
            containerColor = BrandSurface,
        )
    }
}

@Composable
fun AppUpdateSettingsCard(config: AppConfig, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val updater = LocalAppUpdater.current
    val scope = rememberCoroutineScope()
    var checking by remember { mutableStateOf(false) }
    var checkedConfig by remember { mutableStateOf<AppConfig?>(null) }
    var resultText by remember { mutableStateOf<String?>(null) }
    // Until a network check succeeds this uses the passed config, and after that the last checked
    // one. It is evaluated again on every recomposition.
    val state = evaluateUpdateState(checkedConfig ?: config, "1.0.1")

    Surface(modifier = modifier, shape = MaterialTheme.shapes.large, color = BrandSurface) {
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("App-Updates", color = BrandWhite, style = MaterialTheme.typography.titleMedium)
            Text("Installiert: 1.0.1", color = BrandSilver)
            resultText?.let { Text(it, color = BrandSilver) }
            Button(onClick = {
                scope.launch {
                    // checking disables the button so that clicks cannot overlap, and the finally
                    // block clears it even if load throws.
                    checking = true
                    try {
                        // A fresh repository is created per click. Only a NETWORK result with a
                        // non-null config counts; any other source gives the failure text even if
                        // a config came back.
                        val result = ConfigRepository(ctx).load()
                        if (result.source == ConfigSource.NETWORK && result.config != null) {
                            checkedConfig = result.config
                            val loadedState = evaluateUpdateState(result.config, "1.0.1")
                            resultText = if (loadedState.requirement == UpdateRequirement.NONE) "Ihre App ist aktuell." else "Version ${loadedState.targetVersion} ist verfügbar."
                        } else resultText = "Updateprüfung nicht möglich. Bitte Verbindung prüfen und erneut versuchen."
                    } finally { checking = false }
                }
            }, enabled = !checking) { Text(if (checking) "Wird geprüft …" else "Nach Updates suchen") }
            // A download that is running or ready takes priority, so the card offers to show it
            // rather than start a second download.
            if (updater.state.phase in listOf("downloading", "ready")) {
                OutlinedButton(onClick = { updater.visible = true }) { Text(if (updater.state.phase == "ready") "Update installieren" else "Download anzeigen") }
            } else if (state.requirement != UpdateRequirement.NONE) {
                // The locally evaluated state is passed to download; this button appears only when
                // the requirement is not NONE.
                OutlinedButton(onClick = { updater.download(state) }) { Text("Update herunterladen") }
            }
        }
    }
}
