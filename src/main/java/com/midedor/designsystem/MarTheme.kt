/*
 * Gives composables the color set currently provided by the composition local.
 */
package com.midedor.designsystem

import androidx.compose.runtime.Composable

object MarTheme {
    val colors: CalmSpeechColors
        @Composable
        get() = LocalCalmSpeechColors.current
}
