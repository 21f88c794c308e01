package com.midedor.designsystem

import androidx.compose.ui.graphics.Color

object DarkCalmColors {
    /** Accent / primary buttons (dark mode) */
    val Primary = Color(0xFF5BB8A8)

    /** Primary dark */
    val PrimaryDark = Color(0xFF2C7A6E)

    /** Supporting */
    val Secondary = Color(0xFF8CC7B4)

    /** App background */
    val Background = Color(0xFF1A1F1E)

    /** Surfaces, panels, cards */
    val Surface = Color(0xFF252B29)

    /** Borders, dividers */
    val Border = Color(0xFF3A4542)

    /** Primary readable text */
    val TextPrimary = Color(0xFFE0E8E5)

    /** Secondary / muted text */
    val TextSecondary = Color(0xFF8FA5A0)

    /** Placeholder */
    val Placeholder = Color(0xFF5A706A)

    /** Warm accent */
    val AccentWarm = Color(0xFFF0BA90)

    /** Error / danger */
    val Error = Color(0xFFE8857D)

    /** Voice actions */
    val Voice = Color(0xFF6DB8DE)

    /** Success state */
    val Success = Color(0xFF5AEE90)

    /**
     * The suffix is the opacity from the top byte, for example 0x14 = 20/255 ≈ 8% and 0x26 =
     * 38/255 ≈ 15%. The low six digits repeat the base color, so update both when a base color
     * changes.
     */
    val PrimaryAlpha08 = Color(0x145BB8A8)
    val PrimaryAlpha15 = Color(0x265BB8A8)
    val ErrorAlpha08 = Color(0x14E8857D)
    val AccentWarmAlpha10 = Color(0x1AF0BA90)
    val AccentWarmAlpha12 = Color(0x1FF0BA90)
    val VoiceAlpha08 = Color(0x146DB8DE)
    val TextSecondaryAlpha08 = Color(0x148FA5A0)
}
