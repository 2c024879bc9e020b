/*
 * Holds two fixed composable labels in brand pink, one for a retry button and one for allowing
 * notifications, each usable as RowScope content.
 */
package fm.three20.android.push

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fm.three20.android.ui.theme.BrandPink

object ComposableSingletonsCmsPushSettingsCardKt {
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("Erneut versuchen", color = BrandPink)
    }

    internal val allowNotificationsLabel: @Composable RowScope.() -> Unit = {
        Text("Benachrichtigungen erlauben", color = BrandPink)
    }
}
