/*
 * Renders a full-screen live player for a MediaController: cover art, artist and title, live
 * progress and timing, a play/pause button and a row of stream-quality chips. The chosen quality
 * lives in local Compose state and is resolved to a StreamConfig through the private streamFor
 * helper, which asks AppConfig for that quality on the current network profile before falling back
 * to the initial stream. Chips and the play button act on the controller directly, replacing the
 * media item and then calling prepare and play. An effect keeps auto quality on the stream
 * resolved for the network, and the layout switches between a side-by-side row and a single column
 * by orientation and width.
 */
package fm.three20.android.ui

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.session.MediaController
import coil.compose.AsyncImage
import fm.three20.android.data.AppConfig
import fm.three20.android.data.NetworkProfile
import fm.three20.android.data.NowPlaying
import fm.three20.android.data.StreamConfig
import fm.three20.android.data.StreamQuality
import fm.three20.android.ui.theme.BrandBackground
import fm.three20.android.ui.theme.BrandPink
import fm.three20.android.ui.theme.BrandPurple
import fm.three20.android.ui.theme.BrandSilver
import fm.three20.android.ui.theme.BrandSurface
import fm.three20.android.ui.theme.BrandWhite

@Composable
fun FullscreenPlayer(
    controller: MediaController?,
    config: AppConfig?,
    initialStream: StreamConfig?,
    nowPlaying: NowPlaying?,
    onBack: () -> Unit,
) {
    val isPlaying = rememberIsPlaying(controller)
    // The network profile feeds every streamFor call below, so which stream is resolved, and which
    // chips are enabled, depends on the current network.
    val profile = rememberNetworkProfile()
    // Keyed on config and initialStream, so the selection resets when either changes. Only a
    // configured default of AUTO is honoured here; any other default falls through to the initial
    // stream's quality, then to AUTO. Example: defaultQuality HQ with an initial MOBILE stream
    // starts at MOBILE; no config and no initial stream starts at AUTO.
    var selectedQuality by remember(config, initialStream) {
        mutableStateOf(config?.defaultQuality?.takeIf { it == StreamQuality.AUTO }
            ?: initialStream?.quality
            ?: StreamQuality.AUTO)
    }
    // When streamFor yields null for the selected quality, for instance after the network profile
    // changes, stream becomes initialStream whatever its own quality. So the screen keeps a
    // playable stream whenever one was passed in.
    val stream = streamFor(config, profile, initialStream, selectedQuality) ?: initialStream
    // While auto quality is playing, follow the stream chosen for the current network.
    LaunchedEffect(selectedQuality, stream?.url, isPlaying) {
        // Only auto quality is followed; a fixed quality changes only through its chip. The effect
        // re-runs when the quality, the resolved URL or the playing flag changes, so a network
        // change that resolves a new URL triggers a switch.
        if (selectedQuality == StreamQuality.AUTO && isPlaying && controller != null && stream != null) {
            val currentUrl = controller.currentMediaItem?.localConfiguration?.uri?.toString()
            // Comparing against the controller's current URI avoids reloading a stream that is
            // already playing. That case arises right after the Auto chip has swapped the item
            // itself.
            if (currentUrl != stream.url) {
                controller.setMediaItem(buildLiveMediaItem(stream, nowPlaying, StreamQuality.AUTO))
                controller.prepare()
                controller.play()
            }
        }
    }
    // The timeline is derived from nowPlaying and shared by the progress divider and timing
    // details in both layouts.
    val timeline = rememberLiveTimeline(nowPlaying)

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(listOf(BrandBackground, BrandPurple.copy(alpha = 0.55f), BrandBackground)),
            ),
    ) {
        // Both conditions must hold. A landscape window only 640dp wide still gets the
        // single-column layout, and so does a 700dp-wide portrait window.
        val isWide = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE && maxWidth >= 680.dp
        IconButton(onClick = onBack, modifier = Modifier.padding(12.dp).align(Alignment.TopStart), content = closePlayerIcon)
        Text(
            text = "320 FM",
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 24.dp),
            color = BrandWhite,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
        )
        if (isWide) {
            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .widthIn(max = 1180.dp)
                    .padding(horizontal = 40.dp, vertical = 64.dp),
                horizontalArrangement = Arrangement.spacedBy(42.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weights 0.92 and 1.08 split the row's width after spacing 46% to 54%, so the
                // details column gets slightly more room. The cover inside its slot is further
                // capped at 390dp and kept square.
                Box(modifier = Modifier.weight(0.92f), contentAlignment = Alignment.Center) {
                    AsyncImage(
                        model = nowPlaying?.coverUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .widthIn(max = 390.dp)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(24.dp)),
                        contentScale = ContentScale.Crop,
                    )
                }
                Column(
                    modifier = Modifier.weight(1.08f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Without now-playing data the station name and a generic title are shown.
                    // maxLines 1 keeps long names to a single line so the controls below don't
                    // shift.
                    Text(
                        nowPlaying?.displayArtist ?: "320 FM",
                        color = BrandWhite,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Black,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(nowPlaying?.displayTitle ?: "Live Stream", color = BrandSilver, fontSize = 18.sp, textAlign = TextAlign.Center, maxLines = 1)
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(BrandPink))
                        Spacer(Modifier.width(6.dp))
                        Text("LIVE", color = BrandPink, fontSize = 11.sp, fontWeight = FontWeight.Black)
                        Spacer(Modifier.width(6.dp))
                        Text("— 320 FM", color = BrandSilver, fontSize = 11.sp)
                    }
                    Spacer(Modifier.height(22.dp))
                    LiveProgressDivider(timeline.progressPercent, compact = false)
                    Spacer(Modifier.height(8.dp))
                    // The label gets both the selection and the resolved stream, because the
                    // fallback at stream lets them differ.
                    LiveTimingDetails(timeline, compact = false, qualityLabel = formatResolvedQualityLabel(selectedQuality, stream))
                    Spacer(Modifier.height(22.dp))
                    // Enabled only with both a controller and a resolved stream. The else branch
                    // is also reached with a null controller, but the button is disabled then.
                    // Resuming passes the current selection, so a quality picked while paused
                    // takes effect on the next play.
                    OrbitPlayPauseButton(
                        isPlaying = isPlaying,
                        enabled = controller != null && stream != null,
                        size = 74,
                        onClick = {
                            if (controller?.isPlaying == true) controller.pause()
                            else controller.startOrResumeLive(stream, nowPlaying, selectedQuality)
                        },
                    )
                    Spacer(Modifier.height(20.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The list fixes chip order. Each chip resolves its own stream, so its
                        // enabled state tracks the config and the network.
                        listOf(
                            StreamQuality.AUTO to "Auto",
                            StreamQuality.HQ to "HQ",
                            StreamQuality.STANDARD to "Standard",
                            StreamQuality.MOBILE to "Mobile",
                        ).forEach { (quality, label) ->
                            val qualityStream = streamFor(config, profile, initialStream, quality)
                            // Auto stays clickable even with no stream, since picking it only
                            // changes the selection; any other quality needs a resolvable stream.
                            // Example: with no config and an initial MOBILE stream, only Auto and
                            // Mobile are enabled.
                            Surface(
                                modifier = Modifier.clickable(
                                    enabled = quality == StreamQuality.AUTO || qualityStream != null,
                                ) {
                                    // The selection is stored first so it counts even when nothing
                                    // is playing. The item is swapped right away only during
                                    // playback; otherwise the next press of play uses it.
                                    selectedQuality = quality
                                    // Picking Auto while playing sets the auto stream directly, so
                                    // the effect above then finds that URL already current.
                                    if (controller?.isPlaying == true && qualityStream != null) {
                                        controller.setMediaItem(
                                            buildLiveMediaItem(qualityStream, nowPlaying, quality),
                                        )
                                        controller.prepare()
                                        controller.play()
                                    }
                                },
                                shape = RoundedCornerShape(50),
                                color = if (selectedQuality == quality) BrandPink else BrandSurface,
                                contentColor = if (selectedQuality == quality) BrandWhite else BrandSilver,
                            ) { Text(label, Modifier.padding(horizontal = 15.dp, vertical = 8.dp), fontSize = 12.sp, fontWeight = if (selectedQuality == quality) FontWeight.Bold else FontWeight.Medium) }
                        }
                    }
                }
            }
        } else {
            // The narrow layout stacks the same controls in one column. Type is slightly smaller,
            // the play button is 70 instead of 74, and the cover takes 84% of the width, capped at
            // 430dp.
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 70.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(8.dp))
                AsyncImage(
                    model = nowPlaying?.coverUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth(0.84f)
                        .widthIn(max = 430.dp)
                        .aspectRatio(1f)
                        .clip(RoundedCornerShape(20.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.height(24.dp))
                Text(
                    nowPlaying?.displayArtist ?: "320 FM",
                    color = BrandWhite,
                    fontSize = 25.sp,
                    fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                )
                Spacer(Modifier.height(4.dp))
                Text(nowPlaying?.displayTitle ?: "Live Stream", color = BrandSilver, fontSize = 16.sp, textAlign = TextAlign.Center, maxLines = 1)
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(BrandPink))
                    Spacer(Modifier.width(6.dp))
                    Text("LIVE", color = BrandPink, fontSize = 11.sp, fontWeight = FontWeight.Black)
                    Spacer(Modifier.width(6.dp))
                    Text("— 320 FM", color = BrandSilver, fontSize = 11.sp)
                }
                Spacer(Modifier.height(22.dp))
                LiveProgressDivider(timeline.progressPercent, compact = false)
                Spacer(Modifier.height(8.dp))
                LiveTimingDetails(timeline, compact = false, qualityLabel = formatResolvedQualityLabel(selectedQuality, stream))
                Spacer(Modifier.height(26.dp))
                OrbitPlayPauseButton(
                    isPlaying = isPlaying,
                    enabled = controller != null && stream != null,
                    size = 70,
                    onClick = {
                        if (controller?.isPlaying == true) controller.pause()
                        else controller.startOrResumeLive(stream, nowPlaying, selectedQuality)
                    },
                )
                Spacer(Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // These chips behave the same as those in the wide layout, so a change to one
                    // list needs the matching change here.
                    listOf(
                        StreamQuality.AUTO to "Auto",
                        StreamQuality.HQ to "HQ",
                        StreamQuality.STANDARD to "Standard",
                        StreamQuality.MOBILE to "Mobile",
                    ).forEach { (quality, label) ->
                        val qualityStream = streamFor(config, profile, initialStream, quality)
                        Surface(
                            modifier = Modifier.clickable(enabled = quality == StreamQuality.AUTO || qualityStream != null) {
                                selectedQuality = quality
                                if (controller?.isPlaying == true && qualityStream != null) {
                                    controller.setMediaItem(buildLiveMediaItem(qualityStream, nowPlaying, quality))
                                    controller.prepare()
                                    controller.play()
                                }
                            },
                            shape = RoundedCornerShape(50),
                            color = if (selectedQuality == quality) BrandPink else BrandSurface,
                            contentColor = if (selectedQuality == quality) BrandWhite else BrandSilver,
                        ) { Text(label, Modifier.padding(horizontal = 15.dp, vertical = 8.dp), fontSize = 12.sp, fontWeight = if (selectedQuality == quality) FontWeight.Bold else FontWeight.Medium) }
                    }
                }
            }
        }
    }
}

// Prefers the configured stream for the quality and network; otherwise the initial stream if it fits the quality.
private fun streamFor(config: AppConfig?, profile: NetworkProfile, initialStream: StreamConfig?, quality: StreamQuality): StreamConfig? =
    config?.streamFor(quality, profile) ?: initialStream?.takeIf { quality == StreamQuality.AUTO || it.quality == quality }
