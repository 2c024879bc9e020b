/*
 * Holds fixed German labels for the app update screen as composable lambdas, each built once
 * inside the object and shared by every caller. Most take a RowScope receiver, so they fit
 * Row-based content slots such as button bodies.
 */
package fm.three20.android.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fm.three20.android.ui.theme.BrandWhite

internal object ComposableSingletonsAppUpdateUi {
    @JvmField val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Schließen")
    }
    @JvmField val backgroundDownloadLabel: @Composable RowScope.() -> Unit = {
        Text("Im Hintergrund laden")
    }
    @JvmField val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Abbrechen")
    }
    /**
     * Unlike the others, takes no RowScope receiver and sets BrandWhite, so it suits a plain
     * composable slot.
     */
    @JvmField val titleLabel: @Composable () -> Unit = {
        Text(
            "Beispielradio aktualisieren",
            color = BrandWhite,
        )
    }
    @JvmField val downloadButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Update herunterladen")
    }
}
