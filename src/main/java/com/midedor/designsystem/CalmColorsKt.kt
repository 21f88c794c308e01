/*
 * Builds the dark-theme CalmSpeechColors from DarkCalmColors. It passes every parameter
 * explicitly, so no field falls back to the light defaults. CalmSpeechTheme picks this set when
 * dark mode is on.
 */
package com.midedor.designsystem

val darkCalmSpeechColors = CalmSpeechColors(
    primary       = DarkCalmColors.Primary,
    primaryDark   = DarkCalmColors.PrimaryDark,
    secondary     = DarkCalmColors.Secondary,
    background    = DarkCalmColors.Background,
    surface       = DarkCalmColors.Surface,
    border        = DarkCalmColors.Border,
    textPrimary   = DarkCalmColors.TextPrimary,
    textSecondary = DarkCalmColors.TextSecondary,
    placeholder   = DarkCalmColors.Placeholder,
    accentWarm    = DarkCalmColors.AccentWarm,
    error         = DarkCalmColors.Error,
    voice         = DarkCalmColors.Voice,
    success       = DarkCalmColors.Success,
)
