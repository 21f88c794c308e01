/*
 * Holds a label's text, its icon and three colors, and on invoke draws them with IconLabel in that
 * order.
 */
package app.feed

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal class TextIconLambda(private val text: String, private val icon: ImageVector, private val tint: Color, private val background: Color, private val border: Color) {
    @Composable
    operator fun invoke() {
        IconLabel(text, icon, tint, background, border)
    }
}
