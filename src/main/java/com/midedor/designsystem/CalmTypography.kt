package com.midedor.designsystem

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.GenericFontFamily

/** Display font: the system serif family (no font files ship with the app). */
val dmSerifDisplay: GenericFontFamily = FontFamily.Serif

/** Body font: the system sans-serif family. */
val dmSans: GenericFontFamily = FontFamily.SansSerif

/** Material type scale with the display and headline styles in the serif family, the rest in sans. */
val calmTypography: Typography = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = dmSerifDisplay),
        displayMedium = displayMedium.copy(fontFamily = dmSerifDisplay),
        displaySmall = displaySmall.copy(fontFamily = dmSerifDisplay),
        headlineLarge = headlineLarge.copy(fontFamily = dmSerifDisplay),
        headlineMedium = headlineMedium.copy(fontFamily = dmSerifDisplay),
        headlineSmall = headlineSmall.copy(fontFamily = dmSerifDisplay),
        titleLarge = titleLarge.copy(fontFamily = dmSans),
        titleMedium = titleMedium.copy(fontFamily = dmSans),
        titleSmall = titleSmall.copy(fontFamily = dmSans),
        bodyLarge = bodyLarge.copy(fontFamily = dmSans),
        bodyMedium = bodyMedium.copy(fontFamily = dmSans),
        bodySmall = bodySmall.copy(fontFamily = dmSans),
        labelLarge = labelLarge.copy(fontFamily = dmSans),
        labelMedium = labelMedium.copy(fontFamily = dmSans),
        labelSmall = labelSmall.copy(fontFamily = dmSans),
    )
}
