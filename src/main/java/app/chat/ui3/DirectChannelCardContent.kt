package app.chat.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import app.ui.screens.DoctorGradientEnd
import app.ui.screens.DoctorGradientStart
import com.midedor.shared.domain.model.Channel

/**
 * showAvatar shows a trailing progress indicator. hasUnread shows a count badge only when
 * showAvatar is false.
 */
class DirectChannelCardContent(
    val showAvatar: Boolean,
    val profile: AppColors,
    val hasUnread: Boolean,
) : @Composable ColumnScope.() -> Unit {
    val channel: Channel? = null

    @Composable
    override fun invoke(scope: ColumnScope) {
        // A null channel gives a null lastMessage and selects the longer fallback preview.
        val lastMessage = channel?.lastMessage

        val previewText = if (lastMessage != null) {
            // Markdown is stripped before take(50), so markup does not count toward the limit. For
            // example, 120 characters of plain text show the first 50. Null content falls back to
            // the shorter text.
            lastMessage.content?.let { it.stripMarkdown().take(50) } ?: "Личный диалог"
        } else {
            "Личный диалог с врачом"
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(50.dp)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(DoctorGradientStart, DoctorGradientEnd))),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "В",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the text take the remaining width, so the trailing indicator or
            // badge stays at the end.
            Column(Modifier.weight(1f)) {
                Text(
                    "Написать Вере",
                    color = profile.primary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(2.dp))
                // The preview is held to one line with an ellipsis, so a 50-character preview
                // cannot grow the row.
                Text(
                    previewText,
                    color = profile.textSecondary,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // The indicator wins over the badge, so at most one trailing element is shown.
            if (showAvatar) {
                CircularProgressIndicator(
                    Modifier.size(20.dp),
                    color = profile.primary,
                    strokeWidth = 2.dp
                )
            } else if (hasUnread) {
                // Padding comes after clip and background, so the coloured pill wraps the count
                // with 6 dp on the sides and 2 dp above and below.
                Box(
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(profile.primary)
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Requires channel to be non-null whenever hasUnread is true and showAvatar is
                    // false. A null channel throws at the !! here.
                    Text(
                        text = channel!!.unreadCount.toString(),
                        color = Color.White,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
