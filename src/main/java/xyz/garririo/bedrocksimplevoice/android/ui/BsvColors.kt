package xyz.garririo.bedrocksimplevoice.android.ui

import androidx.compose.ui.graphics.Color

/** Global color palette for the Bedrock Simple Voice Android UI (Dark-Mode only). */
object BsvColors {
    // Backgrounds
    val Background = Color(0xFF111318)
    /**
     * Surfaces step up in lightness from Background through SurfaceSubtle and Surface to
     * SurfaceElevated. Keep that order so raised layers stay distinguishable.
     */
    val Surface = Color(0xFF1A1D24)
    val SurfaceElevated = Color(0xFF232730)
    val SurfaceSubtle = Color(0xFF15181E)

    // Borders
    val Border = Color(0xFF2B303C)

    // Text
    val TextPrimary = Color(0xFFF2F4F8)
    val TextSecondary = Color(0xFF9EA6B5)
    val TextMuted = Color(0xFF6C7483)

    // Accent: emerald
    val AccentEmerald = Color(0xFF3BA55D)
    val AccentEmeraldBright = Color(0xFF57F287)
    /**
     * Dark variants fill containers that sit behind their bright counterparts.
     */
    val AccentEmeraldDark = Color(0xFF192E20)

    // Accent: danger / coral
    val DangerCoral = Color(0xFFED4245)
    val DangerDark = Color(0xFF33181A)

    // Accent: warning / amber
    val WarningAmber = Color(0xFFFAA81A)
    val WarningDark = Color(0xFF332612)

    // Accent: info / sky
    val InfoSky = Color(0xFF5865F2)
    val InfoDark = Color(0xFF1D2142)
}
