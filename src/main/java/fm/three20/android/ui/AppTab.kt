/*
 * Lists the app's tabs, each pairing a lookup key with a display label and a Material icon;
 * fromKey turns a stored key string back into its tab.
 */
package fm.three20.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Radio
import androidx.compose.ui.graphics.vector.ImageVector

enum class AppTab(
    val key: String,
    val label: String,
    val icon: ImageVector,
) {
    LIVE("live", "Live", Icons.Default.Radio),
    PROGRAM("program", "Programm", Icons.Default.CalendarMonth),
    HISTORY("history", "Recently Played", Icons.Default.History),
    INFO("info", "Info", Icons.Default.Info);

    companion object {
        /**
         * An unknown key gives null rather than a default tab, so callers pick their own fallback.
         */
        fun fromKey(key: String): AppTab? = entries.firstOrNull { it.key == key }
    }
}
