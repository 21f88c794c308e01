/*
 * Holds the thirteen colors composables read through CalmSpeechTheme.colors. Each defaults to its
 * light CalmColors constant, so CalmSpeechColors() is the light palette.
 */
package com.midedor.designsystem

import androidx.compose.ui.graphics.Color

/**
 * As a data class, copy can override single fields and keep the rest.
 */
data class CalmSpeechColors(
    val primary       : Color = CalmColors.Primary,
    val primaryDark   : Color = CalmColors.PrimaryDark,
    val secondary     : Color = CalmColors.Secondary,
    val background    : Color = CalmColors.Background,
    val surface       : Color = CalmColors.Surface,
    val border        : Color = CalmColors.Border,
    val textPrimary   : Color = CalmColors.TextPrimary,
    val textSecondary : Color = CalmColors.TextSecondary,
    val placeholder   : Color = CalmColors.Placeholder,
    val accentWarm    : Color = CalmColors.AccentWarm,
    val error         : Color = CalmColors.Error,
    val voice         : Color = CalmColors.Voice,
    val success       : Color = CalmColors.Success,
)
