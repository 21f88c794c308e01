/*
 * Maps a theme preference to a dark-or-light flag and passes it to the design system theme. It
 * also declares composition locals that hold mutable theme and UI scale preferences.
 */
package com.midedor.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import com.midedor.designsystem.ThemePreference

/**
 * This default state is used only where no provider supplies one, and it starts at SYSTEM.
 */
val LocalThemePreference: ProvidableCompositionLocal<MutableState<ThemePreference>> =
    compositionLocalOf { mutableStateOf(ThemePreference.SYSTEM) }
val LocalUIScalePreference: ProvidableCompositionLocal<MutableState<UIScalePreference>> =
    compositionLocalOf { mutableStateOf(UIScalePreference.MEDIUM) }

@Composable
fun CalmSpeechTheme(
    themePreference: ThemePreference = ThemePreference.SYSTEM,
    content: @Composable () -> Unit,
) {
    val isDark =
        when (themePreference) {
            // SYSTEM follows the device setting, so the result can change when the device switches
            // modes.
            ThemePreference.SYSTEM -> isSystemInDarkTheme()
            ThemePreference.DARK -> true
            ThemePreference.LIGHT -> false
        }
    com.midedor.designsystem.CalmSpeechTheme(darkTheme = isDark, content = content)
}
