/*
 * Draws a rounded, surface-colored panel for one reaction: a header with its emoji and count, then
 * each name in info.users on its own line. All font sizes are multiplied by textScale.
 */
package app.media.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat.ui3.ReactionUiModel
import app.ui.screens.AppColors

@Composable
fun ChannelInfo(palette: AppColors, info: ReactionUiModel, textScale: Float) {
    // Padding comes before widthIn, so the 120 to 200dp bounds apply to the content inside the
    // 12dp padding, giving an outer width of 144 to 224dp.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(palette.surface)
            .padding(12.dp)
            .widthIn(min = 120.dp, max = 200.dp),
    ) {
        // The number shown is info.count as given, not computed from the users list.
        Text(
            "${info.emoji} ${info.count}",
            fontSize = (14 * textScale).sp,
            fontWeight = FontWeight.SemiBold,
            color = palette.textPrimary,
        )
        Spacer(Modifier.height(6.dp))
        // An empty users list leaves only the header and the 6dp spacer.
        info.users.forEach { user ->
            Text(
                user,
                modifier = Modifier.padding(vertical = 2.dp),
                fontSize = (13 * textScale).sp,
                color = palette.textSecondary,
            )
        }
    }
}
