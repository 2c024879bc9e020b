package fm.three20.android.playback

/**
 * True only when the live item is paused and the command is 1.
 */
internal fun shouldResyncLiveBeforePlayerCommand(
    mediaId: String?,
    playWhenReady: Boolean,
    playerCommand: Int,
): Boolean =
    mediaId == "320fm-live" && !playWhenReady && playerCommand == 1
