/*
 * Refreshes the program and history states once a minute until the calling coroutine is cancelled,
 * keeping old values when a fetch yields nothing.
 */
package fm.three20.android.ui

import androidx.compose.runtime.MutableState
import fm.three20.android.data.AppConfig
import fm.three20.android.data.AppContentRepository
import fm.three20.android.data.HistoryItem
import fm.three20.android.data.ProgramData
import kotlinx.coroutines.delay

internal suspend fun pollContent(
    repository: AppContentRepository,
    current: AppConfig,
    program: MutableState<ProgramData?>,
    history: MutableState<List<HistoryItem>>,
) {
    while (true) {
        // A null program leaves the previous value shown.
        repository.program(current.endpoints.program)?.let { program.value = it }
        // The request size never drops below 100: a limit of 20 asks for 100, while 250 asks for
        // 250. An empty list is ignored.
        repository.history(
            current.endpoints.history,
            maxOf(current.history.limit, 100),
        ).takeIf { it.isNotEmpty() }?.let { history.value = it }
        // Endpoints come from the config captured at call time, so a new config takes effect only
        // through a new call.
        delay(60000L)
    }
}
