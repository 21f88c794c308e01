/*
 * Defines the fixed light palette as ARGB constants: brand, surface, text, semantic, translucent
 * and camera-gradient colors. It also adds lower-case aliases that return the same values.
 * CalmSpeechColors defaults and the light Material scheme are built from these constants.
 */
package com.midedor.designsystem

import androidx.compose.ui.graphics.Color

object CalmColors {
    // Primary
    val Primary        = Color(0xFF2C7A6E)
    val PrimaryDark    = Color(0xFF1F5C53)
    val Secondary      = Color(0xFF7BB3A0)

    // Surfaces
    val Background     = Color(0xFFF8FAF9)
    val Surface        = Color(0xFFFFFFFF)
    val Border         = Color(0xFFE0E8E5)

    // Text
    val TextPrimary    = Color(0xFF2C3E3A)
    val TextSecondary  = Color(0xFF6B8580)
    val Placeholder    = Color(0xFFB3C8C2)

    // Semantic
    val AccentWarm     = Color(0xFFE8A87C)
    val Error          = Color(0xFFD4726A)
    val Voice          = Color(0xFF5BA3C9)
    val Success        = Color(0xFF4ADE80)

    // Alpha variants
    val PrimaryAlpha08     = Color(0x142C7A6E)   // primary at 8%
    val PrimaryAlpha15     = Color(0x262C7A6E)   // primary at 15%
    /**
     * Each alpha variant keeps the base RGB and changes only the top byte. For example, 0x14 is
     * 20/255, about 8%, 0x1A is about 10% and 0x1F is about 12%.
     */
    val ErrorAlpha08       = Color(0x14D4726A)
    val AccentWarmAlpha10  = Color(0x1AE8A87C)
    val AccentWarmAlpha12  = Color(0x1FE8A87C)
    val VoiceAlpha08       = Color(0x145BA3C9)
    val TextSecondaryAlpha08 = Color(0x146B8580)

    // Camera overlay gradient
    val CameraGradientDark  = Color(0xFF1A2520)
    /**
     * Reuses TextPrimary, so changing that text color also shifts the camera gradient.
     */
    val CameraGradientMid   = TextPrimary
    val CameraGradientLight = Color(0xFF3A5A50)

    // Lower-case names, as most screens read the palette
    @get:JvmName("primaryColor") val primary get() = Primary
    @get:JvmName("primaryDarkColor") val primaryDark get() = PrimaryDark
    @get:JvmName("secondaryColor") val secondary get() = Secondary
    @get:JvmName("borderColor") val border get() = Border
    @get:JvmName("textSecondaryColor") val textSecondary get() = TextSecondary
    @get:JvmName("accentWarmColor") val accentWarm get() = AccentWarm
    @get:JvmName("errorColor") val error get() = Error
    @get:JvmName("voiceColor") val voice get() = Voice
    @get:JvmName("primaryAlpha08Color") val primaryAlpha08 get() = PrimaryAlpha08
    @get:JvmName("primaryAlpha15Color") val primaryAlpha15 get() = PrimaryAlpha15
}
