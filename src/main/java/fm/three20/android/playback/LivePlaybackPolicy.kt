package fm.three20.android.playback

import androidx.media3.common.Player
import fm.three20.android.data.LIVE_MEDIA_ID

/**
 * True only when the live item is paused and the command is play/pause.
 */
internal fun shouldResyncLiveBeforePlayerCommand(
    mediaId: String?,
    playWhenReady: Boolean,
    playerCommand: Int,
): Boolean =
    mediaId == LIVE_MEDIA_ID && !playWhenReady && playerCommand == Player.COMMAND_PLAY_PAUSE
