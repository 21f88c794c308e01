/*
 * Draws one channel's list card as column content, reading only the channel, gradient colors,
 * palette, scale and mute flag captured at construction. A top row sets a 50dp avatar with a
 * status dot beside a weighted text column. That column holds the name, an optional mute icon, the
 * relative time, a one-line preview and an unread badge. Beneath it, ChannelLabel chips show
 * online and member counts. Font sizes grow with scale, while spacing and icon sizes stay fixed in
 * dp.
 */
package app.chat.ui3

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.screens.AppColors
import app.theme.StatusDotColor
import com.midedor.shared.domain.model.Channel

class ChannelCardLambda(
    private val channel: Channel,
    private val gradientColors: List<Color>,
    private val palette: AppColors,
    private val scale: Float,
    private val isMuted: Boolean,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    @Composable
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer?,
        changed: Int,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Matching the avatar's 50dp lets the dot, aligned BottomEnd and offset 2dp, overhang
            // the avatar's corner. The surface background drawn before the 2.5dp padding leaves a
            // ring, and the second clip and background fill a 9dp inner dot (14 - 2 × 2.5).
            Box(modifier = Modifier.size(50.dp), contentAlignment = Alignment.Center) {
                // RoundedCornerShape(16) takes a percentage, so the 50dp avatar gets 8dp corners.
                ChannelAvatar(
                    displayName = channel.name,
                    channelType = channel.type,
                    dmCounterpartyId = channel.dmCounterpartyId,
                    dmCounterpartyAvatarUrl = channel.dmCounterpartyAvatarUrl,
                    avatarEmoji = channel.avatarEmoji,
                    backgroundBrush = Brush.linearGradient(gradientColors),
                    clipShape = RoundedCornerShape(16),
                    modifier = Modifier.size(50.dp),
                )
                // Status dot in the avatar's bottom-end corner
                Box(
                    Modifier
                        .size(14.dp)
                        .align(Alignment.BottomEnd)
                        .offset(2.dp, 2.dp)
                        .clip(CircleShape)
                        .background(palette.surface)
                        .padding(2.5.dp)
                        .clip(CircleShape)
                        .background(StatusDotColor)
                )
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) from the enclosing Row gives this column the width left after the avatar
            // and the 12dp gap.
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Font sizes are a base sp value times scale; at scale 1.2 the name is
                        // 18sp and the time 14.4sp.
                        Text(
                            text = channel.name,
                            color = palette.textPrimary,
                            fontSize = (15 * scale).sp,
                            fontWeight = U0.k_2.s,
                        )
                        if (isMuted) {
                            Icon(
                                imageVector = a7.d_2.x(),
                                contentDescription = "Mute",
                                modifier = Modifier.size(14.dp),
                                tint = palette.textSecondary,
                            )
                        }
                    }
                    // With no last message this is an empty string, and the length check then
                    // skips the time Text altogether.
                    val time = channel.lastMessage?.let { formatRelativeTime(it.createdAt) } ?: ""
                    if (time.length > 0) {
                        Text(
                            text = time,
                            color = palette.textSecondary,
                            fontSize = (12 * scale).sp,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Uses the last message as sender name, a colon and a space, then
                    // messagePreview of its content and type. Without a last message it falls back
                    // to the channel description, and then to an empty string.
                    val preview = channel.lastMessage
                        ?.let { "${it.senderName}: ${messagePreview(it.content, it.type)}" }
                        ?: (channel.description ?: "")
                    // weight(1f) with one line and ellipsis makes a long preview shrink before the
                    // badge instead of pushing the badge off the row.
                    Text(
                        text = preview,
                        modifier = Modifier.weight(1f),
                        color = palette.textSecondary,
                        fontSize = (13 * scale).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // The 8dp gap is added only together with the badge, so with no unread
                    // messages the preview reaches the row's end.
                    if (channel.unreadCount > 0) {
                        Spacer(Modifier.width(8.dp))
                        // CircleShape on a box wider than it is tall gives a pill that widens with
                        // the count's digits.
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(palette.accent)
                                .padding(horizontal = 6.dp, vertical = 2.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = channel.unreadCount.toString(),
                                color = p0.t_2.c,
                                fontSize = (11 * scale).sp,
                                fontWeight = U0.k_2.s,
                            )
                        }
                    }
                }
            }
        }
        // Emitted by invoke outside the top Row, so in the calling column this row sits 10dp below
        // the whole top row, not inside the text column.
        Spacer(Modifier.height(10.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The emphasized online chip shows only for a positive count, e.g. 3 gives "3 онлайн";
            // the member chip below always shows, even for 0.
            if (channel.onlineCount > 0) {
                ChannelLabel(
                    text = channel.onlineCount.toString() + " онлайн",
                    emphasized = true,
                )
            }
            ChannelLabel(
                text = channel.memberCount.toString() + " участников",
            )
        }
    }
}
