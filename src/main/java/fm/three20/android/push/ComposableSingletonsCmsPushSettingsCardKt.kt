package fm.three20.android.push

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import fm.three20.android.ui.theme.BrandPink

/**
 * Holds two fixed row contents, each a single BrandPink text.
 */
object ComposableSingletonsCmsPushSettingsCardKt {
    internal val `lambda$-504486712`: @Composable RowScope.() -> Unit = {
        Text("Erneut versuchen", color = BrandPink)
    }

    internal val `lambda$-1190120207`: @Composable RowScope.() -> Unit = {
        Text("Benachrichtigungen erlauben", color = BrandPink)
    }
}
