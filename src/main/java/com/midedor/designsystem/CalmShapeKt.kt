/*
 * Material 3 shape scale for CalmSpeechTheme, with corners rounding from 10 dp for small to 20 dp
 * for extraLarge. extraSmall keeps its library default.
 */
package com.midedor.designsystem

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val calmShapes = Shapes(
    small      = RoundedCornerShape(10.dp),
    medium     = RoundedCornerShape(14.dp),
    large      = RoundedCornerShape(16.dp),
    extraLarge = RoundedCornerShape(20.dp),
)
