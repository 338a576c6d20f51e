/*
 * Maps the BsvColors palette onto a Material 3 dark color scheme and hands it to composed content
 * through MaterialTheme, so anything wrapped in BedrockSimpleVoiceTheme reads these roles from
 * MaterialTheme.colorScheme.
 */
package xyz.garririo.bedrocksimplevoice.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Only a dark scheme is built and it is applied whatever the system light/dark setting is; roles
 * not named here keep darkColorScheme's default values.
 */
private val BsvDarkColorScheme = darkColorScheme(
    primary = BsvColors.AccentEmerald,
    onPrimary = Color.White,
    primaryContainer = BsvColors.AccentEmeraldDark,
    onPrimaryContainer = BsvColors.AccentEmeraldBright,

    secondary = BsvColors.InfoSky,
    onSecondary = Color.White,
    secondaryContainer = BsvColors.InfoDark,
    onSecondaryContainer = Color(0xFFDCE0FF),

    tertiary = BsvColors.WarningAmber,
    onTertiary = Color(0xFF1C1304),

    background = BsvColors.Background,
    onBackground = BsvColors.TextPrimary,
    surface = BsvColors.Surface,
    onSurface = BsvColors.TextPrimary,
    surfaceVariant = BsvColors.SurfaceElevated,
    onSurfaceVariant = BsvColors.TextSecondary,

    error = BsvColors.DangerCoral,
    onError = Color.White,
    errorContainer = BsvColors.DangerDark,
    onErrorContainer = Color(0xFFFFB4B6),

    outline = BsvColors.Border,
)

@Composable
fun BedrockSimpleVoiceTheme(content: @Composable () -> Unit) {
    // Only the color scheme is passed, so typography and shapes stay at MaterialTheme's defaults.
    MaterialTheme(
        colorScheme = BsvDarkColorScheme,
        content = content,
    )
}
