package com.midedor.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.theme.CalmSpeechTheme

/** Placeholder chat while the first page of messages loads: alternating incoming/outgoing bubbles. */
@Composable
fun SkeletonMessageList(itemCount: Int, modifier: Modifier = Modifier) {
    // (isOwn, width fraction) pairs, repeated.
    val pattern = listOf(false to 0.75f, true to 0.62f, false to 0.82f, true to 0.68f, false to 0.7f, true to 0.55f, false to 0.78f)
    Column(modifier) {
        repeat(itemCount) { index ->
            val (isOwn, widthFraction) = pattern[index % pattern.size]
            SkeletonMessageBubble(isOwn, widthFraction)
        }
    }
}

@Composable
private fun SkeletonMessageBubble(isOwn: Boolean, widthFraction: Float) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        if (!isOwn) {
            SkeletonBox(Modifier.size(32.dp), cornerRadius = 50.dp)
            Spacer(Modifier.width(8.dp))
        }
        Column(
            modifier = Modifier.fillMaxWidth(widthFraction),
            horizontalAlignment = if (isOwn) Alignment.End else Alignment.Start,
        ) {
            // Only incoming bubbles get a name line above them.
            if (!isOwn) {
                SkeletonBox(Modifier.fillMaxWidth(0.45f).height(10.dp))
                Spacer(Modifier.height(4.dp))
            }
            SkeletonBox(Modifier.fillMaxWidth().height(44.dp), cornerRadius = 16.dp)
        }
    }
}

@Composable
private fun SkeletonBox(modifier: Modifier, cornerRadius: Dp = 8.dp) {
    val colors = CalmSpeechTheme.colors
    val baseColor = colors.textSecondary.copy(alpha = 0.15f)
    val highlightColor = colors.textSecondary.copy(alpha = 0.3f)
    val transition = rememberInfiniteTransition(label = "skeleton_box")
    // A diagonal highlight band sweeps across every 1200 ms.
    val shimmerX by transition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(tween(durationMillis = 1200, easing = LinearEasing), RepeatMode.Restart),
        label = "shimmer_box_x",
    )
    Box(
        modifier
            .clip(RoundedCornerShape(cornerRadius))
            .background(
                Brush.linearGradient(
                    colors = listOf(baseColor, highlightColor, baseColor),
                    start = Offset(shimmerX * 1000f, 0f),
                    end = Offset(shimmerX * 1000f + 600f, 200f),
                ),
            ),
    )
}
