/*
 * Runs a media library service that offers one live radio stream and a recently-played list to
 * media browsers and controllers through a single MediaLibrarySession. onCreate builds the
 * repositories and picks a player: a CastPlayer wrapping ExoPlayer when Play Services reports
 * success, otherwise ExoPlayer alone. It then builds the session around LibraryCallback, starts a
 * network monitor and launches two polling loops. The loops refresh latestNowPlaying and
 * latestHistory, rewrite the playing live item's metadata and tell browsers when children change.
 * LibraryCallback reads those same fields to answer browse requests and to turn requested ids into
 * playable items, and onDestroy stops every loop before releasing the player and session.
 */
package fm.three20.android.playback

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import androidx.media3.cast.CastPlayer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaConstants
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionResult
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import fm.three20.android.MainActivity
import fm.three20.android.data.AppContentRepository
import fm.three20.android.data.ConfigRepository
import fm.three20.android.data.HistoryItem
import fm.three20.android.data.MEDIA_EXTRA_RESOLVED_QUALITY
import fm.three20.android.data.MEDIA_EXTRA_STREAM_SELECTION
import fm.three20.android.data.NetworkProfile
import fm.three20.android.data.NetworkProfileMonitor
import fm.three20.android.data.NowPlaying
import fm.three20.android.data.NowPlayingRepository
import fm.three20.android.data.StreamConfig
import fm.three20.android.data.StreamQuality
import fm.three20.android.data.currentNetworkProfile
import fm.three20.android.data.resolvedArtworkUrl
import fm.three20.android.data.toStreamQualityOrNull
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlaybackService : MediaLibraryService() {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate runs the
     * player and session calls made from these coroutines on the main thread, where onCreate built
     * them.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private lateinit var nowPlayingRepository: NowPlayingRepository
    private lateinit var configRepository: ConfigRepository
    private lateinit var contentRepository: AppContentRepository
    /**
     * Null before onCreate and after onDestroy. onGetSession hands this same instance to every
     * controller.
     */
    private var mediaLibrarySession: MediaLibrarySession? = null
    /**
     * Seeded from the repository cache in onCreate and overwritten only by a successful poll.
     * Builders that read it fall back to nowPlayingRepository.cached() while it is still null.
     */
    private var latestNowPlaying: NowPlaying? = null
    private var pollJob: Job? = null
    private var historyJob: Job? = null
    /**
     * Holds the last non-empty history fetch, because refreshHistory never replaces it with an
     * empty result. Browse ids for history entries are matched against this list, so an id stays
     * resolvable only while its entry is in here.
     */
    private var latestHistory: List<HistoryItem> = emptyList()
    /**
     * Passed to streamFor whenever a stream is resolved. The monitor callback changes it only when
     * the reported profile differs from the stored one.
     */
    private var networkProfile: NetworkProfile = NetworkProfile.UNKNOWN
    private var networkMonitor: NetworkProfileMonitor? = null
    /**
     * Built on first use by liveMetadata. If drawing or compression throws, it becomes null and
     * live metadata carries no artwork at all.
     */
    private val fallbackArtworkData: ByteArray? by lazy {
        runCatching { createFallbackArtworkData() }.getOrNull()
    }

    override fun onCreate() {
        super.onCreate()

        nowPlayingRepository = NowPlayingRepository(this)
        configRepository = ConfigRepository(this)
        contentRepository = AppContentRepository()
        // The caches are read before the session exists, so the first browse or play request
        // already has now-playing data and a network profile to work with.
        latestNowPlaying = nowPlayingRepository.cached()
        networkProfile = currentNetworkProfile(this)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
            .build()

        // Passing true lets ExoPlayer manage audio focus. Noisy handling pauses playback when
        // audio output becomes noisy, and the network wake mode keeps the device and Wi-Fi awake
        // while playing.
        val localPlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(audioAttributes, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()

        // Wrap the local player in a CastPlayer only when Google Play Services is available;
        // fall back to the local player if the CastPlayer cannot be built.
        val playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
        val useCastPlayer = playServicesStatus == ConnectionResult.SUCCESS
        val playerToUse = if (useCastPlayer) {
            runCatching {
                CastPlayer.Builder(this)
                    .setLocalPlayer(localPlayer)
                    .build()
            }.getOrDefault(localPlayer)
        } else {
            localPlayer
        }

        // The PendingIntent opens MainActivity when a controller's session UI is tapped.
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        mediaLibrarySession = MediaLibrarySession.Builder(this, playerToUse, LibraryCallback())
            .setId("320fm-live-session")
            .setSessionActivity(
                PendingIntent.getActivity(
                    this,
                    0,
                    Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .build()

        // The monitor callback launches on scope, so the compare and assign happen on the main
        // thread. A repeated report of the same profile triggers no stream switch.
        networkMonitor = NetworkProfileMonitor(this) { profile ->
            scope.launch {
                if (networkProfile != profile) {
                    networkProfile = profile
                    maybeSwitchAutoStream(playerToUse)
                }
            }
        }.also(NetworkProfileMonitor::start)

        // Both loops run their first iteration at once and only then wait, so data arrives without
        // an initial delay.
        startNowPlayingPolling(playerToUse)
        startHistoryPolling()
    }

    /**
     * Cancelling any earlier job first ensures repeated calls never leave two loops polling in
     * parallel.
     */
    private fun startNowPlayingPolling(player: Player) {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                // The endpoint is read from the config cache on every pass, so a newly cached
                // config takes effect on the next poll. A null load skips the update but still
                // waits. takeIf { isActive } drops a result that arrives after the job was
                // cancelled.
                nowPlayingRepository.load(resolveNowPlayingEndpoint())?.takeIf { isActive }?.let { nowPlaying ->
                    latestNowPlaying = nowPlaying
                    updateCurrentMediaMetadata(player, nowPlaying)
                    // The count of 1 matches the single child that onGetChildren returns for the
                    // live folder.
                    mediaLibrarySession?.notifyChildrenChanged(
                        LIVE_ROOT_ID,
                        /* itemCount= */ 1,
                        /* params= */ null,
                    )
                }
                // This wait is also a cancellation point, so cancel() ends the loop here at the
                // latest.
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    private suspend fun refreshHistory(): List<HistoryItem> {
        val config = configRepository.cached()
        // Uses the configured limit, or 25 when none is set, and always clamps it to 1..25. For
        // example, 100 becomes 25, 0 becomes 1 and a missing value becomes 25.
        val limit = (config?.history?.limit ?: ANDROID_AUTO_HISTORY_LIMIT).coerceIn(1, ANDROID_AUTO_HISTORY_LIMIT)
        val history = contentRepository.history(config?.endpoints?.history, limit)
        // An empty fetch keeps the previous list, so callers get stale entries instead of an empty
        // list.
        if (history.isNotEmpty()) {
            latestHistory = history.take(ANDROID_AUTO_HISTORY_LIMIT)
        }
        return latestHistory
    }

    private fun startHistoryPolling() {
        historyJob?.cancel()
        historyJob = scope.launch {
            while (isActive) {
                val before = latestHistory
                val fresh = refreshHistory()
                // refreshHistory returns latestHistory itself, so fresh equals before whenever the
                // fetch was empty or unchanged. Browsers are notified only for a real, non-empty
                // change.
                if (fresh.isNotEmpty() && fresh != before) {
                    mediaLibrarySession?.notifyChildrenChanged(
                        HISTORY_ROOT_ID,
                        fresh.size,
                        /* params= */ null,
                    )
                }
                delay(HISTORY_POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * The default argument reads latestHistory at call time. onGetChildren passes in the list it
     * has already filtered.
     */
    private fun historyChildren(history: List<HistoryItem> = latestHistory): ImmutableList<MediaItem> {
        val children = androidAutoHistory(
            history = history,
            limit = ANDROID_AUTO_HISTORY_LIMIT,
        ).map(::historyBrowseItem)
        return ImmutableList.copyOf(children)
    }

    /**
     * Acts only while the live item is current. The existing extras are carried over so the stored
     * stream selection survives a metadata refresh.
     */
    private fun updateCurrentMediaMetadata(player: Player, nowPlaying: NowPlaying) {
        val currentItem = player.currentMediaItem ?: return
        if (currentItem.mediaId != LIVE_ROOT_ID) return

        val updatedMetadata = liveMetadata(
            nowPlaying = nowPlaying,
            extras = currentItem.mediaMetadata.extras,
        )
        // Skipping identical metadata means an unchanged poll leaves the playlist untouched.
        if (updatedMetadata != currentItem.mediaMetadata) {
            player.replaceMediaItem(
                player.currentMediaItemIndex,
                currentItem.buildUpon()
                    .setMediaMetadata(updatedMetadata)
                    .build()
            )
        }
    }

    /**
     * Re-resolves the stream only when the stored selection is AUTO. For example, if the profile
     * changes and streamFor(AUTO, profile) now returns a different URL, the item is swapped and
     * re-prepared. A fixed-quality selection or an unchanged URL does nothing.
     */
    private fun maybeSwitchAutoStream(player: Player) {
        val currentItem = player.currentMediaItem ?: return
        if (currentItem.mediaId != LIVE_ROOT_ID) return

        val selection = currentItem.mediaMetadata.extras?.getString(MEDIA_EXTRA_STREAM_SELECTION)
            .toStreamQualityOrNull()
        if (selection != StreamQuality.AUTO) return

        val config = configRepository.cached() ?: return
        val resolvedStream = config.streamFor(StreamQuality.AUTO, networkProfile) ?: return
        val currentUrl = currentItem.localConfiguration?.uri?.toString()
        if (currentUrl != resolvedStream.url) {
            // playWhenReady is captured before setMediaItem so play() restores the earlier state.
            // A paused stream stays paused after the swap.
            val shouldPlay = player.playWhenReady
            player.setMediaItem(
                serviceLiveItem(resolvedStream, StreamQuality.AUTO, latestNowPlaying),
            )
            player.prepare()
            if (shouldPlay) {
                player.play()
            }
        }
    }

    /**
     * The quality is taken from the item's extras, then the config default, then AUTO. If no
     * stream resolves, the current item is set again unchanged.
     */
    private fun resyncLiveAtCurrentEdge(player: Player) {
        val currentItem = player.currentMediaItem ?: return
        if (currentItem.mediaId != LIVE_ROOT_ID) return

        val config = configRepository.cached()
        val selectedQuality = currentItem.mediaMetadata.extras
            ?.getString(MEDIA_EXTRA_STREAM_SELECTION)
            .toStreamQualityOrNull()
            ?: config?.defaultQuality
            ?: StreamQuality.AUTO
        val resolvedStream = config?.streamFor(selectedQuality, networkProfile)
        val refreshedItem = resolvedStream?.let {
            serviceLiveItem(
                stream = it,
                selection = selectedQuality,
                nowPlaying = latestNowPlaying ?: nowPlayingRepository.cached(),
            )
        } ?: currentItem
        // Passing true resets the position to the item's default. For this live item, built with a
        // target offset of 0, that is the live edge.
        player.setMediaItem(refreshedItem, true)
        player.prepare()
    }

    /**
     * Returns null when no config is cached yet. Passing null to load is what the polling loop
     * then does.
     */
    private fun resolveNowPlayingEndpoint(): String? {
        val config = configRepository.cached()
        return config?.endpoints?.nowPlaying
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? {
        return mediaLibrarySession
    }

    /**
     * Stops the service when the app task is removed and the player is absent or not set to play.
     * While playWhenReady is true, the service keeps running.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = mediaLibrarySession?.player
        if (player == null || !player.playWhenReady) {
            stopSelf()
        }
    }

    /**
     * The jobs and the monitor are stopped before the player is released, so no loop or callback
     * can reach a released player.
     */
    override fun onDestroy() {
        pollJob?.cancel()
        historyJob?.cancel()
        networkMonitor?.stop()
        scope.cancel()
        mediaLibrarySession?.run {
            player.release()
            release()
        }
        mediaLibrarySession = null
        super.onDestroy()
    }

    /**
     * The root is browsable and not playable. onGetChildren lists the live and history folders
     * under its id.
     */
    private fun rootItem(): MediaItem {
        return MediaItem.Builder()
            .setMediaId(ROOT_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("320 FM")
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build()
            )
            .build()
    }

    private fun liveFolderItem(): MediaItem {
        return MediaItem.Builder()
            .setMediaId(LIVE_ROOT_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Live")
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build()
            )
            .build()
    }

    /**
     * Its id marks the branch whose children are built from latestHistory.
     */
    private fun historyFolderItem(): MediaItem {
        return MediaItem.Builder()
            .setMediaId(HISTORY_ROOT_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Zuletzt gespielt")
                    .setArtist("320 FM")
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build()
            )
            .build()
    }

    /**
     * Appending the hash of startedAt gives distinct ids to the same track played at different
     * times. A null startedAt is treated as an empty string. The resulting id always starts with
     * HISTORY_ITEM_PREFIX, which onAddMediaItems checks for.
     */
    private fun historyMediaId(item: HistoryItem): String {
        return "$HISTORY_ITEM_PREFIX${item.id}:${item.startedAt.orEmpty().hashCode()}"
    }

    /**
     * An entry is playable only when it has a non-blank replay URL. Otherwise it is browsable, and
     * its children in onGetChildren offer the live stream instead.
     */
    private fun historyBrowseItem(item: HistoryItem): MediaItem {
        val hasReplay = !item.replay?.audioUrl.isNullOrBlank()
        return MediaItem.Builder()
            .setMediaId(historyMediaId(item))
            .setMediaMetadata(historyMetadata(item, playable = hasReplay))
            .build()
    }

    /**
     * Without a usable replay URL this returns the browse item, which has no URI. onAddMediaItems
     * then passes that item on unchanged.
     */
    private fun playableHistoryItem(item: HistoryItem): MediaItem {
        val audioUrl = item.replay?.audioUrl?.takeIf { it.isNotBlank() }
            ?: return historyBrowseItem(item)
        return MediaItem.Builder()
            .setMediaId(historyMediaId(item))
            .setUri(Uri.parse(audioUrl))
            .setMimeType("audio/mpeg")
            .setMediaMetadata(historyMetadata(item, playable = true))
            .build()
    }

    /**
     * Blank titles and artists fall back to "320 FM". The browsable and playable flags are always
     * opposites, and the album title states whether a replay exists.
     */
    private fun historyMetadata(item: HistoryItem, playable: Boolean): MediaMetadata {
        val title = item.title.ifBlank { "320 FM" }
        return MediaMetadata.Builder()
            .setTitle(title)
            .setDisplayTitle(title)
            .setArtist(item.artist.ifBlank { "320 FM" })
            .setSubtitle(carHistorySubtitle(item.startedAt, item.artist))
            .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC)
            .setAlbumTitle(
                if (playable) {
                    "Recently Played · Replay"
                } else {
                    "Recently Played · Kein Replay verfügbar"
                },
            )
            .setIsBrowsable(!playable)
            .setIsPlayable(playable)
            .apply {
                // A blank cover URL is treated like a missing one, so no artwork is set.
                item.coverUrl?.takeIf { it.isNotBlank() }?.let {
                    setArtworkUri(Uri.parse(it))
                }
            }
            .build()
    }

    /**
     * Carries metadata and selection extras but no URI. When a controller plays it,
     * onAddMediaItems sees the missing local configuration and swaps in playableLiveItem.
     */
    private fun liveBrowseItem(): MediaItem {
        val config = configRepository.cached()
        val selection = config?.defaultQuality ?: StreamQuality.AUTO
        val resolvedQuality = config?.streamFor(selection, networkProfile)?.quality
        val nowPlaying = latestNowPlaying ?: nowPlayingRepository.cached()
        return MediaItem.Builder()
            .setMediaId(LIVE_ROOT_ID)
            .setMediaMetadata(
                liveMetadata(
                    nowPlaying = nowPlaying,
                    extras = playbackExtras(selection, resolvedQuality),
                ),
            )
            .build()
    }

    /**
     * Resolves the default quality, or AUTO, for the current network profile. Without a cached
     * config or a matching stream, it returns a metadata-only item whose extras hold the selection
     * but no resolved quality.
     */
    private fun playableLiveItem(): MediaItem {
        val config = configRepository.cached()
        val selection = config?.defaultQuality ?: StreamQuality.AUTO
        val resolvedStream = config?.streamFor(selection, networkProfile)
        if (resolvedStream != null) {
            return serviceLiveItem(
                stream = resolvedStream,
                selection = selection,
                nowPlaying = latestNowPlaying ?: nowPlayingRepository.cached(),
            )
        }

        return MediaItem.Builder()
            .setMediaId(LIVE_ROOT_ID)
            .setMediaMetadata(
                liveMetadata(
                    nowPlaying = latestNowPlaying ?: nowPlayingRepository.cached(),
                    extras = playbackExtras(selection, null),
                ),
            )
            .build()
    }

    /**
     * The MIME type follows the resolved quality: MOBILE streams are declared AAC, and every other
     * quality MPEG.
     */
    private fun serviceLiveItem(
        stream: StreamConfig,
        selection: StreamQuality,
        nowPlaying: NowPlaying?,
    ): MediaItem {
        return MediaItem.Builder()
            .setMediaId(LIVE_ROOT_ID)
            .setUri(Uri.parse(stream.url))
            .setMimeType(if (stream.quality == StreamQuality.MOBILE) MimeTypes.AUDIO_AAC else MimeTypes.AUDIO_MPEG)
            // Play at the live edge with no target offset.
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setTargetOffsetMs(0)
                    .build(),
            )
            .setMediaMetadata(
                liveMetadata(
                    nowPlaying = nowPlaying,
                    extras = playbackExtras(selection, stream.quality),
                )
            )
            .build()
    }

    /**
     * The selection is always stored. The resolved quality is added only when known.
     * maybeSwitchAutoStream and resyncLiveAtCurrentEdge read the selection back from these extras.
     */
    private fun playbackExtras(
        selection: StreamQuality,
        resolvedQuality: StreamQuality?,
    ): Bundle {
        return Bundle().apply {
            putString(MEDIA_EXTRA_STREAM_SELECTION, selection.name)
            if (resolvedQuality != null) {
                putString(MEDIA_EXTRA_RESOLVED_QUALITY, resolvedQuality.name)
            }
        }
    }

    /**
     * Falls back to station defaults when nowPlaying or its fields are null. Remote artwork is
     * preferred; otherwise the generated PNG is embedded, and if that also failed there is no
     * artwork.
     */
    private fun liveMetadata(nowPlaying: NowPlaying?, extras: Bundle? = null): MediaMetadata {
        val title = nowPlaying?.displayTitle ?: "320 FM Live"
        val artist = nowPlaying?.displayArtist ?: "320 FM"
        val album = nowPlaying?.showName ?: "320 FM"
        
        val builder = MediaMetadata.Builder()
            .setTitle(title)
            .setDisplayTitle(title)
            .setArtist(artist)
            .setSubtitle("Jetzt live · $artist")
            .setStation("320 FM")
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
            .setAlbumTitle(album)
            .setIsBrowsable(false)
            .setIsPlayable(true)
            .setExtras(extras)
            
        val coverUrl = nowPlaying?.resolvedArtworkUrl
        if (coverUrl != null) {
            builder.setArtworkUri(Uri.parse(coverUrl))
        } else {
            fallbackArtworkData?.let {
                builder.setArtworkData(it, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
            }
        }
            
        return builder.build()
    }

    /**
     * Draws a 512x512 image with both labels centred at x = 256 on baselines 245 and 330. check
     * throws when PNG compression fails, and the lazy field's runCatching turns that into null.
     */
    private fun createFallbackArtworkData(): ByteArray {
        val width = 512
        val height = 512
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Background
        canvas.drawColor(Color.rgb(15, 5, 20)) // Dark purple/black
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(244, 69, 189) // F445BD accent
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = 150f
        }
        
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = 64f
        }

        canvas.drawText("320", width / 2f, 245f, paint)
        canvas.drawText("FM", width / 2f, 330f, textPaint)

        return ByteArrayOutputStream().use { outputStream ->
            val compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream)
            check(compressed)
            bitmap.recycle()
            outputStream.toByteArray()
        }
    }

    /**
     * An inner class, so every override reads the service's shared fields and builders directly.
     */
    private inner class LibraryCallback : MediaLibrarySession.Callback {
        /**
         * Before any command runs, it may re-point the live item at the live edge through
         * resyncLiveAtCurrentEdge. It always returns success, so the command itself always goes
         * ahead.
         */
        override fun onPlayerCommandRequest(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            playerCommand: Int,
        ): Int {
            val player = session.player
            val currentMediaId = player.currentMediaItem?.mediaId
            if (shouldResyncLiveBeforePlayerCommand(
                    mediaId = currentMediaId,
                    playWhenReady = player.playWhenReady,
                    playerCommand = playerCommand,
                )
            ) {
                resyncLiveAtCurrentEdge(player)
            }
            return SessionResult.RESULT_SUCCESS
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Both content-style hints ask browsers such as Android Auto to show browsable and
            // playable children as list rows.
            val rootExtras = Bundle().apply {
                putInt(
                    MediaConstants.EXTRAS_KEY_CONTENT_STYLE_BROWSABLE,
                    MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM,
                )
                putInt(
                    MediaConstants.EXTRAS_KEY_CONTENT_STYLE_PLAYABLE,
                    MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM,
                )
            }
            val libraryParams = LibraryParams.Builder().setExtras(rootExtras).build()
            return Futures.immediateFuture(LibraryResult.ofItem(rootItem(), libraryParams))
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Folder ids are matched exactly. Any other id is looked up in latestHistory, so
            // LIVE_ROOT_ID resolves to the folder rather than the playable item.
            val item = when {
                mediaId == HISTORY_ROOT_ID -> historyFolderItem()
                mediaId == ROOT_ID -> rootItem()
                mediaId == LIVE_ROOT_ID -> liveFolderItem()
                else -> latestHistory
                    .firstOrNull { historyMediaId(it) == mediaId }
                    ?.let(::historyBrowseItem)
            }
            return if (item != null) {
                Futures.immediateFuture(LibraryResult.ofItem(item, null))
            } else {
                // This covers unknown ids and history entries no longer held in latestHistory.
                Futures.immediateFuture(LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE))
            }
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            return when (parentId) {
                ROOT_ID -> Futures.immediateFuture(
                    LibraryResult.ofItemList(
                        ImmutableList.of(liveFolderItem(), historyFolderItem()),
                        params,
                    ),
                )
                LIVE_ROOT_ID -> Futures.immediateFuture(
                    LibraryResult.ofItemList(
                        ImmutableList.of(liveBrowseItem()),
                        params,
                    ),
                )
                HISTORY_ROOT_ID -> {
                    // Uses the cached history when it has entries, and answers at once in that
                    // case.
                    val currentHistory = androidAutoHistory(latestHistory, ANDROID_AUTO_HISTORY_LIMIT)
                    if (currentHistory.isNotEmpty()) {
                        Futures.immediateFuture(
                            LibraryResult.ofItemList(historyChildren(currentHistory), params),
                        )
                    } else {
                        // With nothing cached, the future completes only after a fetch on scope
                        // finishes. It can still complete with an empty list if that fetch returns
                        // nothing.
                        val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
                        scope.launch {
                            val refreshed = historyChildren(refreshHistory())
                            future.set(LibraryResult.ofItemList(refreshed, params))
                        }
                        future
                    }
                }
                else -> {
                    // Children exist only for a history entry without a replay. That entry gets
                    // one retitled live item, and every other unknown id gets an empty list.
                    val historyItem = latestHistory.firstOrNull { historyMediaId(it) == parentId }
                    val children = if (historyItem != null && historyItem.replay?.audioUrl.isNullOrBlank()) {
                        ImmutableList.of(
                            liveBrowseItem().buildUpon()
                                .setMediaMetadata(
                                    liveBrowseItem().mediaMetadata.buildUpon()
                                        .setTitle("320 FM Live")
                                        .setDisplayTitle("320 FM Live")
                                        .setSubtitle("Kein Replay verfügbar · Live hören")
                                        .setArtist("Kein Replay verfügbar · Live hören")
                                        .build(),
                                )
                                .build(),
                        )
                    } else {
                        ImmutableList.of()
                    }
                    Futures.immediateFuture(
                        LibraryResult.ofItemList(
                            children,
                            params,
                        ),
                    )
                }
            }
        }

        /**
         * Controllers send back items from the browse tree, which carry no URI. Live and history
         * ids without a local configuration are replaced by playable versions.
         */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> {
            val resolved = mutableListOf<MediaItem>()
            for (item in mediaItems) {
                if (item.mediaId == LIVE_ROOT_ID && item.localConfiguration == null) {
                    resolved += playableLiveItem()
                } else if (item.mediaId.startsWith(HISTORY_ITEM_PREFIX) && item.localConfiguration == null) {
                    // A history id missing from latestHistory is passed through unchanged.
                    resolved += latestHistory.firstOrNull { historyMediaId(it) == item.mediaId }
                        ?.let(::playableHistoryItem)
                        ?: item
                } else {
                    // Items that already carry a URI, or have unrecognised ids, are played as
                    // sent.
                    resolved += item
                }
            }
            return Futures.immediateFuture(resolved)
        }
    }

    /**
     * The ids tie the browse tree to playback handling. Intervals are in milliseconds, and the
     * limit caps both fetched and listed history.
     */
    companion object {
        private const val ROOT_ID = "320fm-root"
        private const val LIVE_ROOT_ID = "320fm-live"
        private const val HISTORY_ROOT_ID = "320fm-recently-played"
        private const val HISTORY_ITEM_PREFIX = "320fm-history:"
        private const val POLL_INTERVAL_MS = 10_000L
        private const val HISTORY_POLL_INTERVAL_MS = 60_000L
        private const val ANDROID_AUTO_HISTORY_LIMIT = 25
    }
}
