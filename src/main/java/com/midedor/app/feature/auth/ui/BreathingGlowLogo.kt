package com.midedor.app.feature.auth.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import com.midedor.app.ui.theme.CalmSpeechTheme

/**
 * Welcome-screen logo: a rounded gradient tile with a soft glow that slowly "breathes"
 * (grows and fades on a 4 s cycle).
 */
@Composable
fun BreathingGlowLogo(sizeDp: Dp, modifier: Modifier = Modifier) {
    val colors = CalmSpeechTheme.colors
    val transition = rememberInfiniteTransition(label = "breathing_glow")
    val glow by transition.animateFloat(
        initialValue = 0.2f,
        targetValue = 0.45f,
        animationSpec = infiniteRepeatable(tween(2000), RepeatMode.Reverse),
        label = "glow",
    )
    Canvas(modifier = modifier.size(sizeDp)) {
        val c = Offset(size.width / 2f, size.height / 2f)
        drawCircle(
            brush = Brush.radialGradient(listOf(colors.primary.copy(alpha = glow), colors.primary.copy(alpha = 0f)), c, size.minDimension / 2f),
            radius = size.minDimension / 2f,
            center = c,
        )
        val tile = size.minDimension * 0.64f
        drawRoundRect(
            brush = Brush.linearGradient(listOf(colors.primary, colors.secondary)),
            topLeft = Offset(c.x - tile / 2f, c.y - tile / 2f),
            size = Size(tile, tile),
            cornerRadius = CornerRadius(tile * 0.27f),
        )
    }
}
