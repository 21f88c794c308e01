/*
 * Supplies composable content picked by kind. Kind 0 draws a support contact row with a gradient
 * avatar, a title, a one-line subtitle and an optional spinner, coloured from data as AppColors.
 * Any other kind draws a button body, which is a white spinner while enabled is true and otherwise
 * the text in data. The receiver scope passed to invoke is ignored, and in both branches enabled
 * decides whether a spinner appears.
 */
package app.chat.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.screens.AppColors
import app.ui.screens.SupportGradientEnd
import app.ui.screens.SupportGradientStart

// Kind 0 is the support card content, any other kind is a button label.
class MessageCardLambda(
    val enabled: Boolean,
    val kind: Int,
    val data: Any?,
) : @Composable Any.() -> Unit {
    @Composable
    override fun invoke(scope: Any) {
        when (kind) {
            0 -> {
                // Here data must be an AppColors, or the cast throws.
                val colors = data as AppColors
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clip comes before background so the gradient is painted only inside the 50
                    // dp circle and the letter is centred on it.
                    Box(
                        modifier = Modifier
                            .size(50.dp)
                            .clip(CircleShape)
                            .background(Brush.linearGradient(listOf(SupportGradientStart, SupportGradientEnd))),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "О",
                            color = Color.White,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // weight(1f), reachable because this Column sits in the Row's scope, gives the
                    // text all width left after the 50 dp avatar and 12 dp gap. That pushes the
                    // spinner to the row's end.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Написать Ольге",
                            color = colors.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.height(2.dp))
                        // Only the subtitle is capped at one line with an ellipsis; the title has
                        // no cap.
                        Text(
                            "Поддержка",
                            color = colors.textSecondary,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    if (enabled) {
                        CircularProgressIndicator(
                            Modifier.size(20.dp),
                            color = colors.primary,
                            strokeWidth = 2.dp
                        )
                    }
                }
            }

            else -> {
                // While enabled is true, a 20 dp white spinner replaces the label and data is not
                // read at all.
                if (enabled) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    // Otherwise data must be a String; null or any other type makes the cast
                    // throw.
                    Text(data as String)
                }
            }
        }
    }
}
