/*
 * Draws a card body in a column: a row padded 16dp sideways and 18dp vertically that holds an
 * icon, a 12dp gap and the title. textColor tints only the icon, and the title uses colors.text.
 */
package app.feed

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat.ui2.splitSentence
import app.ui.screens.AppColors

/** Card body: an icon followed by the highlighted title. */
internal class CardContentLambda(private val icon: ImageVector, private val textColor: Color, private val title: String, private val colors: AppColors) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The padding comes after size, so the box stays 22dp and the glyph gets a 22 by 21dp
            // area pushed 1dp down. No content description is given.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(22.dp).padding(top = 1.dp),
                tint = textColor
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the title all the row width left after the icon and spacer, so long
            // titles wrap inside the row.
            Text(
                text = splitSentence(title, false),
                modifier = Modifier.weight(1f),
                color = colors.text,
                fontSize = 15.sp,
                lineHeight = 22.sp
            )
        }
    }
}
