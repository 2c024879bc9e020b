/*
 * Shows a cast route picker only when Google Play services report success, wrapping the View-based
 * MediaRouteButton in Compose at a fixed 48dp size.
 */
package fm.three20.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.cast.MediaRouteButtonFactory
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

@Composable
fun CastRouteButton() {
    val context = LocalContext.current
    // Keyed on the context, so the availability check runs once per context rather than on every
    // recomposition.
    val playServicesAvailable = remember(context) {
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) ==
            ConnectionResult.SUCCESS
    }
    // Without Play services nothing is emitted, so no empty 48dp slot is left in the layout.
    if (!playServicesAvailable) return

    AndroidView(
        factory = { viewContext ->
            MediaRouteButton(viewContext).apply {
                contentDescription = "Chromecast-Gerät auswählen"
                setAlwaysVisible(true)
                MediaRouteButtonFactory.setUpMediaRouteButton(viewContext, this)
            }
        },
        modifier = Modifier.size(48.dp),
    )
}
