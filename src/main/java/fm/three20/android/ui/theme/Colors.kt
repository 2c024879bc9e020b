/*
 * Defines the fixed ARGB brand palette that the theme maps onto Material color roles; every value
 * has a full 0xFF alpha, so all colors are opaque.
 */
package fm.three20.android.ui.theme

import androidx.compose.ui.graphics.Color

val BrandBackground = Color(0xFF140A1C)
val BrandSurface = Color(0xFF2C2936)
val BrandSurfaceMuted = Color(0xFF3E4F67)
val BrandPink = Color(0xFFF445BD)
val BrandMagenta = Color(0xFFDB1092)
val BrandPurple = Color(0xFF6F1355)
val BrandBlue = Color(0xFF1388CD)
val BrandSilver = Color(0xFFA5A4A5)
val BrandWhite = Color(0xFFF7F6F6)
