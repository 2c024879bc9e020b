/*
 * Keeps the first limit items of history; a limit below one becomes one.
 */
package fm.three20.android.playback

import fm.three20.android.data.HistoryItem

internal fun androidAutoHistory(history: List<HistoryItem>, limit: Int): List<HistoryItem> =
    history.asSequence().take(limit.coerceAtLeast(1)).toList()
