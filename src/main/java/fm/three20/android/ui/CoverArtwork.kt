/*
 * Draws cover art inside a box that the caller sizes through the modifier. A "320" text
 * placeholder is always drawn first, and when the URL converts to a raster artwork URL an async
 * image is stacked on top of it, filling the box.
 */
package fm.three20.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fm.three20.android.data.asRasterArtworkUrl
import fm.three20.android.ui.theme.BrandPink
import fm.three20.android.ui.theme.BrandSurface

@Composable
fun CoverArtwork(
    url: String?,
    contentDescription: String?,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val imageUrl = url.asRasterArtworkUrl()
    BoxWithConstraints(
        modifier = modifier.background(BrandSurface),
        contentAlignment = Alignment.Center,
    ) {
        // Boxes at least 120dp wide get a 42sp placeholder and smaller thumbnails get 16sp, so a
        // 64dp list cover uses 16sp.
        val placeholderSize = if (maxWidth >= 120.dp) 42.sp else 16.sp
        Text(
            text = "320",
            color = BrandPink,
            fontSize = placeholderSize,
            fontWeight = FontWeight.Black,
        )
        // The image is drawn after the text, so the placeholder shows through until an image is
        // actually painted over it.
        if (imageUrl != null) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart,
            ) {
                AsyncImage(
                    model = imageUrl,
                    contentDescription = contentDescription,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = contentScale,
                )
            }
        }
    }
}
