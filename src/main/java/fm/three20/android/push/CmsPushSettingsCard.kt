/*
 * Renders a card with a switch for push notifications and keeps what it shows in step with
 * CmsPush. The composable reads four values: the enabled flag, availability, notification
 * permission and a stored status string. It re-reads them whenever a counter changes, and that
 * counter is bumped by preference changes, by the screen resuming and by the permission dialog
 * returning. Toggling the switch writes through CmsPush.setEnabled and, on Android 13 and later,
 * may ask for the notification permission. A status line and up to two buttons are then chosen
 * from the combination of those four values.
 */
package fm.three20.android.push

import android.Manifest
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import fm.three20.android.ui.theme.BrandPink
import fm.three20.android.ui.theme.BrandSilver
import fm.three20.android.ui.theme.BrandSurface
import fm.three20.android.ui.theme.BrandWhite

/**
 * Takes only a modifier; all state comes from CmsPush and its preferences, so the caller has
 * nothing to hoist or pass in.
 */
@Composable
fun CmsPushSettingsCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Remembered once, so the listener effect below is keyed to a stable preferences object and is
    // not re-registered on every recomposition.
    val preferences = remember { CmsPush.preferences(context) }
    // Bumped whenever the push state may have changed, so the values below are re-read.
    val changeCount = remember { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current
    // Registers both listeners together and removes both in onDispose, so leaving the composition
    // or getting a new lifecycle owner leaves no old listener still bumping the counter.
    DisposableEffect(preferences, lifecycleOwner) {
        val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            changeCount.intValue++
        }
        // Resuming covers changes made outside the app, such as the user granting or revoking the
        // notification permission in system settings, which no preference write would report.
        val lifecycleListener =
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) changeCount.intValue++
            }
        preferences.registerOnSharedPreferenceChangeListener(prefsListener)
        lifecycleOwner.lifecycle.addObserver(lifecycleListener)
        onDispose {
            preferences.unregisterOnSharedPreferenceChangeListener(prefsListener)
            lifecycleOwner.lifecycle.removeObserver(lifecycleListener)
        }
    }
    // Each value is keyed on the counter, so it is recomputed only after a bump rather than on
    // every recomposition.
    val enabled = remember(changeCount.intValue) { CmsPush.enabled(context) }
    val available = remember(changeCount.intValue) { CmsPush.available(context) }
    val allowed =
        remember(changeCount.intValue) { CmsPush.notificationsAllowed(context) }
    // A missing "status" key reads as "inactive"; with the switch on, available and allowed, that
    // falls through to the last message below, the one about activating once online.
    val status =
        remember(changeCount.intValue) { preferences.getString("status", "inactive") }
    // The result callback ignores whether permission was granted; it syncs and bumps the counter
    // so the allowed check is re-read either way.
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
            CmsPush.sync(context)
            changeCount.intValue++
        }

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = BrandSurface.copy(alpha = 0.72f),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(
                        text = "Benachrichtigungen",
                        color = BrandWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "Neuigkeiten und Programmhinweise von 320 FM.",
                        color = BrandSilver,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }
                // The switch stays usable while on even if Play services are unavailable, so the
                // user can still turn it off; it is disabled only when both available and enabled
                // are false.
                Switch(
                    checked = enabled,
                    onCheckedChange = { nextEnabled ->
                        CmsPush.setEnabled(context, nextEnabled)
                        if (
                            nextEnabled &&
                            !allowed &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ) {
                            // Requested only when turning on without permission on API 33 or
                            // later, where POST_NOTIFICATIONS is a runtime permission; on older
                            // versions the launcher is never used.
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    },
                    modifier =
                        Modifier.semantics {
                            contentDescription = "Benachrichtigungen von 320 FM"
                        },
                    enabled = available || enabled,
                    colors =
                        SwitchDefaults.colors(
                            checkedTrackColor = BrandPink,
                        ),
                )
            }

            // Branches are checked in order and the first match wins: for example enabled, not
            // allowed and status "error" shows the settings hint, not the failure text.
            val message =
                when {
                    !available ->
                        "Google Play-Dienste sind auf diesem Gerät nicht verfügbar."
                    enabled && !allowed ->
                        "Bitte in den Android-Einstellungen erlauben."
                    enabled && status == "error" ->
                        "Aktivierung fehlgeschlagen. Bitte erneut versuchen."
                    enabled && status != "active" ->
                        "Wird bei bestehender Internetverbindung aktiviert …"
                    else -> null
                }
            if (message != null) {
                Text(
                    text = message,
                    color = BrandSilver,
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                )
            }
            // Retry is offered only when nothing else blocks activation; calling setEnabled(true)
            // again is the retry path.
            if (enabled && available && allowed && status == "error") {
                TextButton(
                    onClick = {
                        CmsPush.setEnabled(context, true)
                    },
                ) {
                    Text("Erneut aktivieren")
                }
            }
            // Opens this app's notification settings page by package name; coming back to the
            // screen fires ON_RESUME, which re-reads allowed.
            if (enabled && !allowed) {
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(
                                    Settings.EXTRA_APP_PACKAGE,
                                    context.packageName,
                                ),
                        )
                    },
                ) {
                    Text("Systemeinstellungen öffnen")
                }
            }
        }
    }
}
