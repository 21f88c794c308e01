package com.midedor.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.GenericFontFamily
import com.midedor.designsystem.calmTypography
import com.midedor.designsystem.dmSans
import com.midedor.designsystem.dmSerifDisplay

/** Top-level alias for the design system's serif display font. */
val DmSerifDisplay: GenericFontFamily = dmSerifDisplay

/** Top-level alias for the design system's sans font. */
val DmSans: GenericFontFamily = dmSans

/** Top-level alias for the design system's typography. */
val CalmTypography: Typography = calmTypography
