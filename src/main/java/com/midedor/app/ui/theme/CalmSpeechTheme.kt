package com.midedor.app.ui.theme

import androidx.compose.runtime.Composable
import com.midedor.designsystem.CalmSpeechColors

/**
 * Public theme accessor that delegates to the design system theme.
 */
object CalmSpeechTheme {
    val colors: CalmSpeechColors
        @Composable get() = com.midedor.designsystem.CalmSpeechTheme.colors
}
