/*
 * Renders one voice participant as a card with a status dot, their name, their local volume
 * percentage, a mute toggle and a volume slider. It holds no state of its own: every value shown
 * is read from the passed participant. The button and the slider both write changes through the
 * repository's setParticipantVolume, sending the player key, the volume and the mute flag
 * together. The card shows a change only after a new participant value is passed in.
 */
package xyz.garririo.bedrocksimplevoice.android.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import xyz.garririo.bedrocksimplevoice.android.protocol.VoiceParticipant
import xyz.garririo.bedrocksimplevoice.android.service.VoiceSessionRepository
import xyz.garririo.bedrocksimplevoice.android.ui.BsvColors
import kotlin.math.roundToInt

/**
 * The player is read on each recomposition, and the repository is called only from the click and
 * slider handlers, never during composition.
 */
@Composable
internal fun OverlayPlayerCard(
    player: VoiceParticipant,
    repository: VoiceSessionRepository
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the dot and name all the width left after the percent text and the
            // button, so a long name is cut with an ellipsis instead of pushing them aside.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The dot is emerald while player.speaking is true and sky-coloured otherwise.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(CircleShape)
                        .background(if (player.speaking) BsvColors.AccentEmerald else BsvColors.InfoSky)
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = player.username,
                    color = BsvColors.TextPrimary,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge
                )
            }

            // Shows the stored percentage, for example 150%, even while the player is muted.
            Text(
                text = "${player.localVolumePercent}%",
                color = BsvColors.TextSecondary,
                style = MaterialTheme.typography.labelSmall
            )

            // The handler is remembered with repository and player as keys, so a new participant
            // value rebuilds it and the toggle reads the current mute flag.
            IconButton(
                modifier = Modifier.size(28.dp),
                onClick = remember(repository, player) {
                    {
                        // Toggles the local mute while keeping the current volume
                        repository.setParticipantVolume(player.playerKey, player.localVolumePercent, !player.localMuted)
                    }
                }
            ) {
                // The icon follows localMuted: VolumeOff when muted and VolumeUp otherwise.
                Icon(
                    imageVector = if (player.localMuted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                    contentDescription = null
                )
            }
        }

        // The slider spans 0 to 200. Each drag value is rounded and clamped, so 137.6 becomes 138,
        // and the current mute flag is kept. The thumb moves only when an updated player arrives.
        Slider(
            value = player.localVolumePercent.toFloat(),
            onValueChange = remember(repository, player) {
                { value: Float -> repository.setParticipantVolume(player.playerKey, value.roundToInt().coerceIn(0, 200), player.localMuted) }
            },
            valueRange = 0f..200f,
            modifier = Modifier.height(26.dp)
        )
    }
}
