package com.midedor.app.ui.theme

import androidx.compose.material3.Shapes
import com.midedor.designsystem.calmShapes

/** Alias for the design system's shapes. */
val CalmShapes: Shapes = calmShapes
