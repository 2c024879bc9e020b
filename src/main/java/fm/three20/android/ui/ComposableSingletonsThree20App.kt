/*
 * Defines stateless composable lambdas for fixed labels, icons, a logo and a version footer, each
 * held in a top-level value so that one instance is reused wherever it is passed. The receiver
 * type of each lambda decides where it fits: RowScope ones go into row-shaped slots such as button
 * content, the LazyItemScope one into a lazy list item, the ColumnScope one into a column, and the
 * plain ones into any slot. None of them reads state, so each renders the same every time.
 */
package fm.three20.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import fm.three20.android.R
import fm.three20.android.ui.theme.BrandPink
import fm.three20.android.ui.theme.BrandSilver
import fm.three20.android.ui.theme.BrandWhite

/**
 * Uses the same bold 11sp white style as enableNotificationsLabel.
 */
internal val allowAlarmsLabel: @Composable RowScope.() -> Unit = { Text("Wecker & Erinnerungen erlauben", color = BrandWhite, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

/**
 * Stacks the app name and version, centred, with 2dp between them. The 6dp top and 20dp bottom
 * padding sit outside both lines. The version is a literal here, so it changes only when this text
 * is edited.
 */
internal val appVersionFooter: @Composable LazyItemScope.() -> Unit = { Column(modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 20.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) { Text("320 FM Android", color = BrandSilver, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp); Spacer(modifier = Modifier.height(2.dp)); Text("1.0.1", color = BrandSilver.copy(alpha = 0.7f), fontSize = 9.sp) } }

/**
 * A plain slot lambda with no receiver, so it fits title-style parameters. FontWeight.Black is the
 * heaviest standard weight.
 */
internal val updateAvailableTitle: @Composable () -> Unit = { Text("Update verfügbar", color = BrandWhite, fontWeight = FontWeight.Black) }

internal val updateLaterLabel: @Composable RowScope.() -> Unit = { Text("Später", color = BrandSilver) }

internal val hideMaintenanceLabel: @Composable RowScope.() -> Unit = { Text("Schließen", color = BrandPink, fontSize = 12.sp, fontWeight = FontWeight.Bold) }

/**
 * Padding comes before size, so the image box stays 42dp and the column gives it 14 + 42 + 18 =
 * 74dp of height. Clip comes after size, so it rounds that 42dp box at 12dp.
 */
internal val infoLogo: @Composable ColumnScope.() -> Unit = { AsyncImage(model = R.drawable.app_icon_320fm_final, contentDescription = "320 FM", modifier = Modifier.padding(top = 14.dp, bottom = 18.dp).size(42.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Fit) }

internal val removeReminderLabel: @Composable RowScope.() -> Unit = { Text("Entfernen", color = BrandSilver, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }

internal val reloadConfigLabel: @Composable RowScope.() -> Unit = { Text("Aktualisieren", color = BrandPink, fontWeight = FontWeight.Bold) }

internal val todayLabel: @Composable RowScope.() -> Unit = { Text("Heute", color = BrandPink, fontWeight = FontWeight.Bold) }

internal val enableNotificationsLabel: @Composable RowScope.() -> Unit = { Text("Benachrichtigungen aktivieren", color = BrandWhite, fontSize = 11.sp, fontWeight = FontWeight.Bold) }

/**
 * Shows the same text as updateLaterLabel but at 11sp, so the two cannot be swapped without a
 * change in size.
 */
internal val reminderSetupLaterLabel: @Composable RowScope.() -> Unit = { Text("Später", color = BrandSilver, fontSize = 11.sp) }

/**
 * Accessibility services announce the contentDescription, because the icon shows no text.
 */
internal val infoIcon: @Composable () -> Unit = { Icon(Icons.Filled.Info, contentDescription = "Info & Kontakt", modifier = Modifier.size(21.dp), tint = BrandSilver) }

internal val updateNowLabel: @Composable RowScope.() -> Unit = { Text("Jetzt aktualisieren", color = BrandWhite, fontWeight = FontWeight.Bold) }
