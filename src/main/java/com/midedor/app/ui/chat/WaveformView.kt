package com.midedor.app.ui.chat

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.midedor.designsystem.CalmColors
import kotlin.math.PI
import kotlin.math.sin

/**
 * Compact audio waveform view for voice message bubbles.
 *
 * Supports two modes:
 * - **Recording**: pass live amplitudes, [isRecording]=true → boosted bars; near-silent bars pulse.
 * - **Playback**: pass amplitudes + [progress] → shows played/unplayed coloring with optional [onSeek].
 *
 * When [amplitudes] is empty, shows a fixed placeholder wave of 30 bars.
 */
@Composable
fun WaveformView(
    amplitudes: List<Float>,
    progress: Float = 0f,
    isRecording: Boolean = false,
    activeColor: Color = CalmColors.Voice,
    inactiveColor: Color = CalmColors.Voice.copy(alpha = 0.3f),
    barWidth: Dp = 3.dp,
    barGap: Dp = 2.dp,
    height: Dp = 32.dp,
    minBarFraction: Float = 0.1f,
    onSeek: ((Float) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Animation for recording mode: phase drives the pulsation of near-silent bars
    val infiniteTransition = rememberInfiniteTransition(label = "waveform_rec")
    val animPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(800),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "waveform_phase",
    )

    // Bar heights are recomputed only when the amplitudes list or recording mode changes
    val displayAmplitudes = remember(amplitudes, isRecording) {
        if (amplitudes.isEmpty()) {
            // Three sine humps whose negative halves clamp to 0, so bars range from 0.2 to 0.8.
            List(30) { index ->
                val normalized = index / 29f
                (sin(normalized * PI * 3).toFloat().coerceIn(0f, 1f) * 0.6f + 0.2f).coerceIn(0.1f, 1f)
            }
        } else {
            // Boost live amplitudes while recording so movement is more visible
            val dynamicScale = if (isRecording) 3.5f else 1f
            // With the 3.5 boost, any raw amplitude of about 0.286 or more reaches full height.
            amplitudes.map { it * dynamicScale }.map { it.coerceIn(0f, 1f) }
        }
    }

    val seekModifier = if (onSeek != null && !isRecording) {
        Modifier.pointerInput(onSeek) {
            detectTapGestures { offset ->
                val fraction = (offset.x / size.width).coerceIn(0f, 1f)
                onSeek(fraction)
            }
        }
    } else {
        Modifier
    }

    Canvas(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .then(seekModifier),
    ) {
        val canvasWidth = size.width
        val canvasHeight = size.height
        val barWidthPx = barWidth.toPx()
        val barGapPx = barGap.toPx()
        val barRadius = barWidthPx / 2f
        val barStep = barWidthPx + barGapPx
        // n bars take n*barWidth + (n-1)*barGap, so n fits when n <= (width + gap) / (width + gap
        // step); e.g. 100px width, 3px bars, 2px gaps gives 102 / 5 = 20 bars. At least one bar is
        // always drawn.
        val maxBars = ((canvasWidth + barGapPx) / barStep).toInt().coerceAtLeast(1)

        // Resample down to the number of bars that fit in the canvas width
        val barCount = minOf(maxBars, displayAmplitudes.size)
        val resampled = if (displayAmplitudes.size == barCount) {
            displayAmplitudes
        } else {
            // Only downsamples, since barCount never exceeds the source size; 60 amplitudes into
            // 20 bars takes indices 0, 3, 6 and so on.
            List(barCount) { i ->
                val sourceIndex = (i.toFloat() / barCount * displayAmplitudes.size).toInt()
                    .coerceIn(0, displayAmplitudes.lastIndex)
                displayAmplitudes[sourceIndex]
            }
        }

        // Center the bars if they don't fill the entire width exactly
        val totalBarsWidth = barCount * barWidthPx + (barCount - 1) * barGapPx
        val startXOffset = (canvasWidth - totalBarsWidth) / 2f

        // Truncates, so 25 bars at progress 0.5 colour 12. Progress above 1 colours every bar and
        // negative progress colours none.
        val activeCount = (barCount * progress).toInt()

        resampled.forEachIndexed { index, amp ->
            val effectiveAmp = if (isRecording) {
                // While recording this threshold applies after the boost, so raw values below
                // about 0.014 count as silent.
                if (amp > 0.05f) {
                    amp.coerceAtLeast(minBarFraction)
                } else {
                    // Near-silent bar: show idle pulsation offset per bar
                    val idleT = (animPhase + index * 0.17f) % 1f
                    (sin(idleT * PI * 2).toFloat() * 0.25f + 0.15f).coerceIn(minBarFraction, 1f)
                }
            } else {
                amp.coerceAtLeast(minBarFraction)
            }

            val barHeight = effectiveAmp * canvasHeight
            val x = startXOffset + index * barStep
            val y = (canvasHeight - barHeight) / 2f

            val color = if (index < activeCount) activeColor else inactiveColor

            drawRoundRect(
                color = color,
                topLeft = Offset(x, y),
                size = Size(barWidthPx, barHeight),
                cornerRadius = CornerRadius(barRadius, barRadius),
            )
        }
    }
}

/**
 * Normalizes raw PCM amplitude values ([0..32767]) to [0..1] range.
 */
fun normalizeAmplitudes(rawAmplitudes: List<Int>): List<Float> {
    if (rawAmplitudes.isEmpty()) return emptyList()
    // Negative samples map to 0, and 16384 maps to about 0.5.
    val maxAmplitude = 32767f
    return rawAmplitudes.map { (it / maxAmplitude).coerceIn(0f, 1f) }
}
