/*
 * Renders the playback timing for a live stream and builds the quality text that can go with it.
 * LiveTimingDetails uses shouldShowDetailedSetTiming to pick one of two centered layouts. One is a
 * bold position/duration line with optional pink quality and remaining-time lines. The other is a
 * silver elapsed/remaining row with the quality label beneath it. formatResolvedQualityLabel
 * yields a string suited to qualityLabel, or null when no stream is resolved.
 */
package fm.three20.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import fm.three20.android.data.StreamConfig
import fm.three20.android.data.StreamQuality
import fm.three20.android.ui.theme.BrandPink
import fm.three20.android.ui.theme.BrandSilver
import fm.three20.android.ui.theme.BrandWhite
import java.util.Locale

@Composable
fun LiveTimingDetails(
  timeline: LiveTimeline,
  compact: Boolean,
  qualityLabel: String?
) {
  // Both branches apply the compact flag the same way: it only shrinks font sizes and spacing.
  if (shouldShowDetailedSetTiming(timeline)) {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Text(
        text = "${formatSetPosition(timeline.elapsedSeconds)} / ${formatSetPosition(timeline.durationSeconds)}",
        color = BrandWhite,
        fontSize = if (compact) 13.sp else 15.sp,
        fontWeight = FontWeight.Bold
      )
      // This gap is drawn even when qualityLabel is null, and the remaining-time line adds its own
      // 2.dp spacer after it.
      Spacer(modifier = Modifier.height(if (compact) 2.dp else 3.dp))
      qualityLabel?.let {
        Text(
          text = it,
          color = BrandPink,
          fontSize = if (compact) 10.sp else 11.sp,
          fontWeight = FontWeight.Bold
        )
      }
      // A null result from formatRemainingLabel drops both this line and its spacer.
      formatRemainingLabel(timeline.remainingSeconds)?.let {
        Spacer(modifier = Modifier.height(2.dp))
        Text(
          text = it,
          color = BrandPink,
          fontSize = if (compact) 10.sp else 11.sp,
          fontWeight = FontWeight.Bold
        )
      }
    }
  } else {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
      ) {
        Text(
          text = formatCompactSeconds(timeline.elapsedSeconds),
          color = BrandSilver,
          fontSize = if (compact) 10.sp else 11.sp
        )
        Text(
          text = "-${formatCompactSeconds(timeline.remainingSeconds)}",
          color = BrandSilver,
          fontSize = if (compact) 10.sp else 11.sp
        )
      }
      // Unlike the detailed layout, the spacer sits inside let here, so no gap is left when the
      // label is absent.
      qualityLabel?.let {
        Spacer(modifier = Modifier.height(2.dp))
        Text(
          text = it,
          color = BrandPink,
          fontSize = if (compact) 10.sp else 11.sp,
          fontWeight = FontWeight.Bold
        )
      }
    }
  }
}

fun formatResolvedQualityLabel(
  selection: StreamQuality,
  resolved: StreamConfig?
): String? {
  // Without a resolved stream there is nothing to describe, so null hides the quality line.
  val currentResolved = resolved ?: return null
  // A blank label falls back to the enum name, and Locale.ROOT keeps the uppercasing independent
  // of the device locale.
  val baseLabel = (
    currentResolved.label
      .ifBlank { currentResolved.quality.name }
    ).uppercase(Locale.ROOT)
  // For example, AUTO with a resolved label "hd" gives "AUTO · HD".
  val qualityLabel = if (selection == StreamQuality.AUTO) {
    "AUTO \u00B7 $baseLabel"
  } else {
    baseLabel
  }
  // A null or non-positive bitrate ends here without a bitrate part, while 320 gives "AUTO · HD ·
  // 320 kbps".
  val bitrate = currentResolved.bitrateKbps?.takeIf { it > 0 } ?: return qualityLabel
  return "$qualityLabel \u00B7 $bitrate kbps"
}
