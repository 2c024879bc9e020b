/*
 * Polls the now-playing endpoint every ten seconds into a Compose state, running until its
 * coroutine is cancelled.
 */
package fm.three20.android.ui

import androidx.compose.runtime.MutableState
import fm.three20.android.data.NowPlaying
import fm.three20.android.data.NowPlayingRepository
import kotlinx.coroutines.delay

/**
 * The endpoint is passed to the repository unchanged, even when null.
 */
internal suspend fun pollNowPlaying(
    repository: NowPlayingRepository,
    endpoint: String?,
    nowPlaying: MutableState<NowPlaying?>,
) {
    while (true) {
        // A failed load keeps the last known track.
        repository.load(endpoint)?.let { nowPlaying.value = it }
        delay(10000L)
    }
}
