/*
 * Draws a row of rounded, vertically centred bars from a list of amplitude fractions, as a lambda
 * over a DrawScope. The number of bars is limited by how many slots fit the width, and the
 * amplitudes are sampled down to that number. Bars left of the progress point take the active
 * colour. When animated, near-silent bars rise and fall with animPhase.
 */
package app.chat.ui3

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import kotlin.math.PI
import kotlin.math.sin

class AmplitudeBarsDrawer(
    private val barWidth: Dp,
    private val barGap: Dp,
    private val displayAmplitudes: List<Float>,
    private val progress: Float,
    private val animated: Boolean,
    private val maxBarHeight: Float,
    private val activeColor: Color,
    private val inactiveColor: Color,
    private val animPhase: State<Float>
) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        scope.apply {
            val totalWidth = size.width
            val h = size.height
            val barWidthPx = barWidth.toPx()
            val gapPx = barGap.toPx()
            val cornerRadius = barWidthPx / 2f
            val totalSlotWidth = barWidthPx + gapPx
            // Adding one gap to the width lets the last bar end without a trailing gap: a 100px
            // width with 3px bars and 2px gaps gives 102 / 5 = 20.4, so 20 bars, and never fewer
            // than one.
            val maxFit = ((totalWidth + gapPx) / totalSlotWidth).toInt().coerceAtLeast(1)
            // With no amplitudes this is 0, so the list is used as it is and nothing is drawn.
            val barCount = maxFit.coerceAtMost(displayAmplitudes.size)

            // Resample the amplitudes down to the number of bars that fit the width
            val rawList = if (displayAmplitudes.size == barCount) {
                displayAmplitudes
            } else {
                List(barCount) { i ->
                    val srcIndex = ((i.toFloat() / barCount) * displayAmplitudes.size).toInt()
                        .coerceIn(0, displayAmplitudes.lastIndex)
                    displayAmplitudes[srcIndex]
                }
            }

            val usedWidth = barCount * barWidthPx + (barCount - 1) * gapPx
            // This centres the row; in the example 20 * 3 + 19 * 2 = 98px leaves 1px on each side.
            val offsetX = (totalWidth - usedWidth) / 2f
            // A progress of 0.5 over 20 bars marks bars 0 to 9 as active.
            val activeCount = (progress * barCount).toInt()

            rawList.forEachIndexed { i, amp ->
                // Near-silent bars pulse with the animation phase
                val scaled = if (amp > 0.05f) {
                    amp.coerceAtLeast(maxBarHeight)
                } else {
                    // Each bar is shifted by 0.17 of a cycle, so the wave runs across the row. The
                    // height 0.15 ± 0.25 is then held between maxBarHeight and 1.
                    val dormancy = sin((i * 0.17f + animPhase.value) % 1f * PI * 2).toFloat()
                    (0.15f + dormancy * 0.25f).coerceIn(maxBarHeight, 1f)
                }
                // Heights are fractions of the canvas height, with maxBarHeight as their lower
                // bound.
                val barHeightPx = if (animated) scaled * h else amp.coerceAtLeast(maxBarHeight) * h
                val isActive = i < activeCount
                val color = if (isActive) activeColor else inactiveColor
                val x = offsetX + i * totalSlotWidth
                val y = (h - barHeightPx) / 2f
                drawRoundRect(
                    color = color,
                    topLeft = Offset(x, y),
                    size = Size(barWidthPx, barHeightPx),
                    cornerRadius = CornerRadius(cornerRadius, cornerRadius)
                )
            }
        }
    }
}
