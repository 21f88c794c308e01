/*
 * Wraps content in a theme that supplies two parallel palettes: the custom CalmSpeechColors
 * through a composition local, and a Material 3 color scheme. Both share the same shapes and
 * typography. One dark flag, read from the system by default, selects both palettes together, so
 * custom and Material colors stay in step. CalmSpeechTheme.colors returns the provided set only
 * inside this theme; outside it, the local's light default is returned.
 */
package com.midedor.designsystem

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

object CalmSpeechTheme {
    val colors: CalmSpeechColors
        @Composable get() = LocalCalmSpeechColors.current
}

/**
 * A static local does not track individual reads. Changing the provided value therefore recomposes
 * the whole subtree beneath the provider.
 */
val LocalCalmSpeechColors: ProvidableCompositionLocal<CalmSpeechColors> = staticCompositionLocalOf { CalmSpeechColors() }

private val LightColorScheme = lightColorScheme(
    primary = CalmColors.Primary,
    onPrimary = CalmColors.Surface,
    primaryContainer = CalmColors.PrimaryAlpha08,
    secondary = CalmColors.Secondary,
    onSecondary = CalmColors.Surface,
    error = CalmColors.Error,
    onError = CalmColors.Surface,
    background = CalmColors.Background,
    onBackground = CalmColors.TextPrimary,
    surface = CalmColors.Surface,
    onSurface = CalmColors.TextPrimary,
    surfaceVariant = CalmColors.Background,
    onSurfaceVariant = CalmColors.TextSecondary,
    outline = CalmColors.Border,
)

/**
 * This scheme uses the dark background as the on-color for primary, secondary and error, where the
 * light scheme uses the white surface.
 */
private val DarkColorScheme = darkColorScheme(
    primary = DarkCalmColors.Primary,
    onPrimary = DarkCalmColors.Background,
    primaryContainer = DarkCalmColors.PrimaryAlpha08,
    secondary = DarkCalmColors.Secondary,
    onSecondary = DarkCalmColors.Background,
    error = DarkCalmColors.Error,
    onError = DarkCalmColors.Background,
    background = DarkCalmColors.Background,
    onBackground = DarkCalmColors.TextPrimary,
    surface = DarkCalmColors.Surface,
    onSurface = DarkCalmColors.TextPrimary,
    surfaceVariant = DarkCalmColors.Background,
    onSurfaceVariant = DarkCalmColors.TextSecondary,
    outline = DarkCalmColors.Border,
)

@Composable
fun CalmSpeechTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val calmSpeechColors = if (darkTheme) darkCalmSpeechColors else CalmSpeechColors()
    val materialColorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    // The local is provided outside MaterialTheme, so the custom palette and the Material scheme
    // are both in place for content.
    CompositionLocalProvider(LocalCalmSpeechColors provides calmSpeechColors) {
        MaterialTheme(
            colorScheme = materialColorScheme,
            shapes = calmShapes,
            typography = calmTypography,
            content = content,
        )
    }
}
