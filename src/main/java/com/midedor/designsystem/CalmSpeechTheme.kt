package com.midedor.designsystem

import androidx.compose.runtime.Composable

object CalmSpeechTheme {
    val colors: CalmSpeechColors
        /**
         * This only reads inside composition and returns the nearest provided palette.
         */
        @Composable get() = LocalCalmSpeechColors.current
}
