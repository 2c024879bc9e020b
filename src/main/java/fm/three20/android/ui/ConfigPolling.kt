/*
 * Keeps a Compose state refreshed with the configuration by reloading it forever until the calling
 * coroutine is cancelled.
 */
package fm.three20.android.ui

import androidx.compose.runtime.MutableState
import fm.three20.android.data.ConfigLoadResult
import fm.three20.android.data.ConfigRepository
import kotlinx.coroutines.delay

internal suspend fun pollConfig(
    repository: ConfigRepository,
    configResult: MutableState<ConfigLoadResult>,
) {
    while (true) {
        // Every result, whatever it holds, replaces the previous one.
        configResult.value = repository.load()
        // Reload the configuration every five minutes.
        delay(300000L)
    }
}
