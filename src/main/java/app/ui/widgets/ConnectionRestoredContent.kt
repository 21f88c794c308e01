/*
 * Draws a full-width banner that reports a restored connection: a white check icon and a message
 * on a 90%-opaque success-coloured strip with a shadow and rounded bottom corners. The object's
 * invoke operator lets callers use it like a composable function, passing an
 * AnimatedVisibilityScope.
 */
package app.ui.widgets

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.designsystem.CalmColors

object ConnectionRestoredContent {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        // Shadow and background use the same shape, so the shadow follows the rounded bottom and
        // the top corners stay square. Padding comes last so it insets the content, not the
        // coloured area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(4.dp, RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp))
                .background(
                    CalmColors.Success.copy(alpha = 0.9f),
                    RoundedCornerShape(bottomEnd = 12.dp, bottomStart = 12.dp)
                )
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One colour is shared by the icon and the text so they always match.
            val color = Color.White
            // The icon has no content description because the text beside it already carries the
            // message.
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = color
            )
            // Keeps a 10 dp gap between the 20 dp icon and the text.
            Spacer(Modifier.width(10.dp))
            // The message is fixed text and is not localised through resources.
            Text(
                text = "Подключение восстановлено",
                color = color,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
