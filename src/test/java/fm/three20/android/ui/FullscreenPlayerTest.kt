/*
 * Shows FullscreenPlayer a real MediaController connected through a MediaSession to PlayingPlayer,
 * a fake player that always reports playback. The test checks the quality chips and the pause
 * button, then taps "Mobile" and checks that the live item in the player is replaced by the MOBILE
 * stream with its selection in the extras. Finally it taps the close arrow and checks the onBack
 * callback. Commands cross the session asynchronously, so each check that follows one is polled
 * with idleUntil.
 */
package fm.three20.android.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.SimpleBasePlayer
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSession
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import fm.three20.android.data.AppConfig
import fm.three20.android.data.StreamConfig
import fm.three20.android.data.StreamQuality
import fm.three20.android.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A player that is always playing whatever it was last given: the host's part, as a device would. */
private class PlayingPlayer(first: MediaItem) : SimpleBasePlayer(Looper.getMainLooper()) {
    /**
     * The playlist last handed over. getState reads it, and so does the test.
     */
    var items = listOf(first)
    /**
     * Every state offers all commands and reports READY with playWhenReady set, so a controller
     * sees playback whatever item is loaded. Each item's uid is its hashCode.
     */
    override fun getState(): State = State.Builder()
        .setAvailableCommands(Player.Commands.Builder().addAllCommands().build())
        .setPlaylist(items.map { MediaItemData.Builder(it.hashCode()).setMediaItem(it).build() })
        .setPlaybackState(Player.STATE_READY)
        .setPlayWhenReady(true, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
        .build()
    /**
     * Stores the new list. The index and start position are ignored, because the state always
     * lists whole items.
     */
    override fun handleSetMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long): ListenableFuture<*> {
        items = mediaItems.toList()
        return Futures.immediateVoidFuture()
    }
    /**
     * Prepare and play-when-ready change nothing, since the state is fixed as playing anyway.
     */
    override fun handlePrepare(): ListenableFuture<*> = Futures.immediateVoidFuture()
    override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> = Futures.immediateVoidFuture()
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1600dp")
class FullscreenPlayerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun qualityChipSwapsThePlayingItemAndArrowCloses() {
        val streams = listOf(StreamQuality.HQ, StreamQuality.STANDARD, StreamQuality.MOBILE)
            .associateWith { StreamConfig(it, enabled = true, label = "${it.name} Stream", url = "https://radio.example/${it.name}") }
        val config = AppConfig(defaultQuality = StreamQuality.HQ, streams = streams)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The player starts on the HQ live item, just as the default quality in the config.
        val player = PlayingPlayer(buildLiveMediaItem(streams.getValue(StreamQuality.HQ), null, StreamQuality.HQ))
        val session = MediaSession.Builder(activity, player).build()
        val future = MediaController.Builder(activity, session.token).buildAsync()
        // The controller connects only once the main looper runs, so the future is polled.
        idleUntil(what = "controller") { future.isDone }
        var closed = false
        // onBack only flips closed, so the close tap can be checked without any navigation.
        activity.setContent { FullscreenPlayer(future.get(), config, config.preferredStream(), null, onBack = { closed = true }) }
        // isPlaying becomes true once the controller has taken in the player's READY and
        // playWhenReady state.
        idleUntil(what = "playing") { compose.waitForIdle(); future.get().isPlaying }
        // The configured labels read "HQ Stream" and so on, yet the chips match "HQ", "Standard"
        // and "Mobile" exactly, so the chip text does not come from StreamConfig.label. "Auto" is
        // added in front of them.
        listOf("Auto", "HQ", "Standard", "Mobile").forEach { compose.onNodeWithText(it).assertExists() }
        // Since the player is playing, the play/pause button offers "Pause".
        compose.onNodeWithContentDescription("Pause").assertExists()

        compose.onNodeWithText("Mobile").performClick()
        // The swap reaches the player through the session as a set-media-items call, so its URI is
        // polled.
        idleUntil(what = "swap") { compose.waitForIdle(); player.items.first().localConfiguration?.uri.toString() == "https://radio.example/MOBILE" }
        // The chosen quality is also written into the item's metadata extras under
        // "320fm.stream.selection".
        assertEquals("MOBILE", player.items.first().mediaMetadata.extras?.getString("320fm.stream.selection"))

        compose.onNodeWithContentDescription("Player schließen").performClick()
        // The callback runs synchronously on the click.
        assertTrue(closed)
        // Releases the session so it does not linger into later tests.
        session.release()
    }
}
