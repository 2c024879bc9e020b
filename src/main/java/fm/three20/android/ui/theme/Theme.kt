/*
 * Wraps Compose content in MaterialTheme with a single dark color scheme built from the brand
 * palette, so screens read brand colors through MaterialTheme.colorScheme.
 */
package fm.three20.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here, such as onTertiary or error, keep the defaults of darkColorScheme.
 */
private val Three20ColorScheme = darkColorScheme(
    primary = BrandPink,
    onPrimary = BrandWhite,
    secondary = BrandBlue,
    onSecondary = BrandWhite,
    tertiary = BrandMagenta,
    background = BrandBackground,
    onBackground = BrandWhite,
    surface = BrandSurface,
    onSurface = BrandWhite,
    surfaceVariant = BrandSurfaceMuted,
    onSurfaceVariant = BrandSilver
)

@Composable
fun Three20Theme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Three20ColorScheme,
        content = content
    )
}
