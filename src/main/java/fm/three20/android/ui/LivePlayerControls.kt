/*
 * Live-playback helpers shared by the Compose screens. rememberIsPlaying and
 * rememberNetworkProfile turn a MediaController's isPlaying callbacks and a
 * NetworkProfileMonitor's updates into Compose state; each registers when it enters the
 * composition and unregisters in onDispose. buildLiveMediaItem packs the stream URL, the
 * now-playing metadata and two quality names into a MediaItem under LIVE_MEDIA_ID.
 * startOrResumeLive checks the controller's current item against three of those markers to decide
 * whether to replace and prepare it or just play. LiveProgressDivider and OrbitPlayPauseButton
 * hold no state and draw only the values the caller passes.
 */
package fm.three20.android.ui

import android.os.Bundle
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import fm.three20.android.data.LIVE_MEDIA_ID
import fm.three20.android.data.MEDIA_EXTRA_RESOLVED_QUALITY
import fm.three20.android.data.MEDIA_EXTRA_STREAM_SELECTION
import fm.three20.android.data.NetworkProfile
import fm.three20.android.data.NetworkProfileMonitor
import fm.three20.android.data.NowPlaying
import fm.three20.android.data.StreamConfig
import fm.three20.android.data.StreamQuality
import fm.three20.android.data.currentNetworkProfile
import fm.three20.android.ui.theme.BrandPink
import fm.three20.android.ui.theme.BrandSurface
import fm.three20.android.ui.theme.BrandWhite

/** The controller's playing state, following its listener while composed; false without one. */
@Composable
fun rememberIsPlaying(controller: MediaController?): Boolean {
    // Keyed on the controller, so a new controller starts from its own isPlaying value rather than
    // the previous one's. A null controller starts as false, because null == true is false.
    var isPlaying by remember(controller) { mutableStateOf(controller?.isPlaying == true) }
    // Keyed the same way, so when the controller changes, onDispose removes the listener from the
    // old controller before a new listener is added to the new one, and no stale callback keeps
    // writing this state.
    DisposableEffect(controller) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
            }
        }
        controller?.addListener(listener)
        onDispose { controller?.removeListener(listener) }
    }
    return isPlaying
}

/** The current network profile, kept up to date by a monitor that lives with the composition. */
@Composable
fun rememberNetworkProfile(): NetworkProfile {
    val context = LocalContext.current
    // Seeded synchronously with the current profile so the first frame has a value before the
    // monitor reports anything.
    var profile by remember(context) { mutableStateOf(currentNetworkProfile(context)) }
    DisposableEffect(context) {
        // Each monitor callback writes the state and so recomposes callers; stop in onDispose ends
        // the updates when the caller leaves the composition or the context changes.
        val monitor = NetworkProfileMonitor(context) { profile = it }
        monitor.start()
        onDispose { monitor.stop() }
    }
    return profile
}

/**
 * The live item as PlaybackService recognises it: the live media id, the stream URL, and the
 * selected and resolved qualities in the extras that its auto switch and live resync read.
 */
fun buildLiveMediaItem(stream: StreamConfig, nowPlaying: NowPlaying?, quality: StreamQuality): MediaItem =
    MediaItem.Builder()
        .setMediaId(LIVE_MEDIA_ID)
        .setUri(stream.url)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(nowPlaying?.displayTitle ?: "320 FM Live")
                .setArtist(nowPlaying?.displayArtist ?: "320 FM")
                .setExtras(
                    Bundle().apply {
                        // The user's selection (for example AUTO) and the quality of the stream
                        // actually chosen are stored separately. startOrResumeLive compares only
                        // the selection name, so a different stream under the same selection is
                        // told apart by its URL instead.
                        putString(MEDIA_EXTRA_STREAM_SELECTION, quality.name)
                        putString(MEDIA_EXTRA_RESOLVED_QUALITY, stream.quality.name)
                    },
                )
                .build(),
        )
        .build()

/**
 * Resumes the live item when it is already loaded for this stream and selection; otherwise sets,
 * prepares and plays it. Without a controller or a stream nothing happens.
 */
fun MediaController?.startOrResumeLive(stream: StreamConfig?, nowPlaying: NowPlaying?, selection: StreamQuality) {
    val controller = this ?: return
    val liveStream = stream ?: return
    val current = controller.currentMediaItem
    // All three checks must hold for the item to count as loaded. A different URL (for example
    // another stream picked for a new network profile) or a different selection name makes loaded
    // false, so the item is rebuilt instead of resumed.
    val loaded = current?.mediaId == LIVE_MEDIA_ID &&
        current.localConfiguration?.uri?.toString() == liveStream.url &&
        current.mediaMetadata.extras?.getString(MEDIA_EXTRA_STREAM_SELECTION) == selection.name
    // setMediaItem replaces what the player holds, so a new item always goes through prepare on
    // the next line.
    if (!loaded) controller.setMediaItem(buildLiveMediaItem(liveStream, nowPlaying, selection))
    // A loaded item also needs prepare when the player is in STATE_IDLE, for example after stop or
    // a playback error, because play alone does not leave the idle state.
    if (!loaded || controller.playbackState == Player.STATE_IDLE) controller.prepare()
    controller.play()
}

/** A thin line filled to progressPercent (0–100). */
@Composable
fun LiveProgressDivider(progressPercent: Double, compact: Boolean) {
    // Clamps out-of-range input: 42.5 gives 0.425, 150.0 gives 1.5 and is clamped to 1.0 (full
    // width), and -5.0 becomes 0.0.
    val fraction = (progressPercent / 100.0).coerceIn(0.0, 1.0).toFloat()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (compact) 2.dp else 3.dp)
            .clip(RoundedCornerShape(50))
            .background(BrandSurface),
    ) {
        // The inner bar takes that fraction of the track width. The outer clip rounds the ends of
        // both bars.
        Box(modifier = Modifier.fillMaxWidth(fraction).fillMaxHeight().background(BrandPink))
    }
}

/** A round play/pause button of size dp, dimmed while disabled. */
@Composable
fun OrbitPlayPauseButton(isPlaying: Boolean, enabled: Boolean, size: Int, onClick: () -> Unit) {
    // Alpha and clickable both follow enabled, so a disabled button is dimmed to 0.4 and also
    // ignores taps. The icon is half the button size, for example 32 dp for size 64.
    Box(
        modifier = Modifier
            .size(size.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .clip(CircleShape)
            .background(BrandPink)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The content description changes with the playing state, so tests and accessibility
        // services find the button by the action it will perform.
        Icon(
            imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
            contentDescription = if (isPlaying) "Pause" else "Abspielen",
            modifier = Modifier.size((size * 0.5f).dp),
            tint = BrandWhite,
        )
    }
}
