/*
 * Small Compose building blocks for the in-game overlay: fixed-size Material icons tinted from
 * BsvColors, and 11sp labels for the two talk modes. None take parameters, so size, colour and
 * wording can be changed only here.
 */
package xyz.garririo.bedrocksimplevoice.android.overlay

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xyz.garririo.bedrocksimplevoice.android.ui.BsvColors

/**
 * Screen readers announce "Open App"; at 17dp it is the same size as the close icon.
 */
@Composable
internal fun OpenInNewIcon() {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = "Open App",
        modifier = Modifier.size(17.dp),
        tint = BsvColors.TextSecondary
    )
}

/**
 * At 20dp in the accent colour, it is drawn larger than the other icons.
 */
@Composable
internal fun MinimizeIcon() {
    Icon(
        imageVector = Icons.Default.ExpandLess,
        contentDescription = "Minimize",
        modifier = Modifier.size(20.dp),
        tint = BsvColors.AccentEmerald
    )
}

/**
 * Uses the danger colour, unlike the secondary-text tint of the other small icons.
 */
@Composable
internal fun CloseIcon() {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Close Overlay",
        modifier = Modifier.size(17.dp),
        tint = BsvColors.DangerCoral
    )
}

@Composable
internal fun OpenMicText() {
    Text(text = "Open Mic", fontSize = 11.sp)
}

@Composable
internal fun PushToTalkText() {
    Text(text = "Push-to-Talk", fontSize = 11.sp)
}

/**
 * With a null contentDescription, accessibility services skip this icon, so any spoken label has
 * to come from the control around it.
 */
@Composable
internal fun RefreshIcon() {
    Icon(
        imageVector = Icons.Default.Refresh,
        contentDescription = null,
        modifier = Modifier.size(15.dp),
        tint = BsvColors.TextSecondary
    )
}
