/*
 * Holds one shared composable that draws a 30dp white downward-arrow icon, labelled for closing
 * the player.
 */
package fm.three20.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fm.three20.android.ui.theme.BrandWhite

/**
 * Because it is a top-level value, one lambda instance serves every caller.
 */
internal val closePlayerIcon: @Composable () -> Unit = { Icon(Icons.Filled.KeyboardArrowDown, contentDescription = "Player schließen", modifier = Modifier.size(30.dp), tint = BrandWhite) }
