/*
 * Renders one chat message as a column: a header with avatar, sender, time and status markers, an
 * optional reply preview, a body chosen by message type, then reaction chips and mention links.
 * The message is never changed here; each user action is handed to a callback. A long press on the
 * column or on a video bubble sets a local showMenu flag, and while it is set MessageActionsMenu
 * is shown after the column. A deleted message gets a placeholder body and loses its edited and
 * pinned markers, but its reply, reactions and mentions still render.
 */
package app.chat.ui3

import A5.LocalUiScale
import D5.LocalAppColors
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.midedor.shared.domain.model.VideoFormat
import app.ui.chat.formatMessageText
import app.chat.compose.MessageActionsMenu
import app.media.ui.VideoBubble
import app.media.ui.VideoNoteBubble
import app.ui.widgets.Avatar
import app.ui.widgets.AvatarSize

/**
 * The opt-in is required by combinedClickable, which is used for the long-press gesture on the
 * column.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageContent(
    message: MessageUiModel,
    onReply: () -> Unit,
    onCopy: () -> Unit,
    onEdit: () -> Unit,
    onPin: () -> Unit,
    onForward: () -> Unit,
    onDelete: () -> Unit,
    onAddReaction: (String) -> Unit,
    onRemoveReaction: (String) -> Unit,
    onMention: (String) -> Unit,
    onReplyClick: (ReplyUiModel) -> Unit,
    onVideoClick: (MessageUiModel) -> Unit,
    onSelect: () -> Unit,
    onReport: () -> Unit,
    modifier: Modifier,
) {
    // Every font size below is multiplied by this factor, so a factor of 1.2 turns the 14 sp name
    // into 16.8 sp.
    val sp = LocalUiScale.current.value.factor
    val c = LocalAppColors.current
    // actions menu visibility, reset when another message is shown
    var showMenu by remember(message.id) { mutableStateOf(false) }
    // Deletion controls only the body and the two header markers; the other sections ignore it.
    val isDeleted = message.isDeleted

    // The empty onClick means a plain tap on the message does nothing; only a long press opens the
    // menu.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = { },
                onLongClick = { showMenu = true },
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // header: avatar, sender name, time, edited and pinned markers
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Avatar(message.senderName, Modifier.size(28.dp), message.avatarUrl, AvatarSize.SMALL)

            // sender name
            Text(
                text = message.senderName,
                color = c.textPrimary,
                fontWeight = FontWeight.Bold,
                fontSize = (14 * sp).sp,
            )

            // The time string is shown exactly as the model supplies it, with no formatting here.
            Text(
                text = message.time,
                color = c.textSecondary,
                fontSize = (11 * sp).sp,
            )

            if (message.isEdited && !isDeleted) {
                Text(
                    text = "изменено",
                    color = c.textSecondary,
                    fontSize = (11 * sp).sp,
                    fontStyle = FontStyle.Italic,
                )
            }

            // The weighted spacer takes all remaining header width, so the pin icon sits at the
            // trailing edge.
            Spacer(modifier = Modifier.weight(1f))

            if (message.isPinned && !isDeleted) {
                Icon(
                    imageVector = Icons.Filled.PushPin,
                    contentDescription = "Закреплено",
                    modifier = Modifier.size(10.dp),
                    tint = c.accent,
                )
            }
        }

        // The reply preview is shown even when the message is deleted; a tap hands this reply to
        // onReplyClick.
        message.replyTo?.let { reply ->
            ReplyPreview(reply, false, { onReplyClick(reply) })
        }

        // The placeholder replaces the body for every message type.
        if (isDeleted) {
            Text(
                text = "Сообщение удалено",
                modifier = Modifier.fillMaxWidth(),
                color = c.textSecondary,
                fontSize = (14 * sp).sp,
                fontStyle = FontStyle.Italic,
            )
        } else {
            when (message.type) {
                // Null content becomes an empty string before formatting.
                MessageType.TEXT -> Text(
                    text = formatMessageText(message.content ?: ""),
                    modifier = Modifier.fillMaxWidth(),
                    color = c.textPrimary,
                    fontSize = (15 * sp).sp,
                )
                // Voice messages show only a label, with no playback control in this composable.
                MessageType.VOICE -> Text(
                    text = "🎤 Голосовое сообщение",
                    modifier = Modifier.fillMaxWidth(),
                    color = c.textSecondary,
                    fontSize = (14 * sp).sp,
                )
                MessageType.VIDEO -> {
                    val format = message.format
                    // A null, blank or "0:00" duration is shown as "--:--", so "0:00" becomes
                    // "--:--" while "1:05" stays as it is.
                    val duration = message.duration
                        ?.takeIf { it.isNotBlank() && it != "0:00" }
                        ?: "--:--"
                    // Only RECTANGLE videos get a tap handler and dimensions; any other format
                    // goes to VideoNoteBubble, which never calls onVideoClick. Both bubbles share
                    // the long-press handler that opens the menu.
                    if (format == VideoFormat.RECTANGLE) {
                        VideoBubble(
                            url = message.mediaUrl,
                            duration = duration,
                            width = message.width,
                            height = message.height,
                            onClick = { onVideoClick(message) },
                            onLongClick = { showMenu = true },
                        )
                    } else {
                        VideoNoteBubble(
                            id = message.id,
                            url = message.mediaUrl,
                            duration = duration,
                            onLongClick = { showMenu = true },
                        )
                    }
                }
                MessageType.IMAGE -> {
                    val imageUrl = message.mediaUrl
                    // With a null or blank URL the image message has an empty body.
                    if (!imageUrl.isNullOrBlank()) {
                        AsyncImage(
                            model = ImageRequest.Builder(LocalContext.current)
                                .data(imageUrl)
                                .crossfade(true)
                                .build(),
                            contentDescription = "Изображение",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12)),
                        )
                    }
                }
                MessageType.FILE -> {
                    // Only the file name is shown, with "Файл" used when the name is missing;
                    // there is no download action here.
                    val fileName = message.fileName ?: "Файл"
                    Text(
                        text = "📎 $fileName",
                        modifier = Modifier.fillMaxWidth(),
                        color = c.textSecondary,
                        fontSize = (14 * sp).sp,
                    )
                }
                // System messages use smaller, centered, secondary-colored text but still keep the
                // full header.
                MessageType.SYSTEM -> Text(
                    text = message.content ?: "",
                    modifier = Modifier.fillMaxWidth(),
                    color = c.textSecondary,
                    fontSize = (12 * sp).sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        // reactions row
        if (message.reactions.isNotEmpty()) {
            // Each reaction becomes a chip showing the emoji and its count. Clip comes first so
            // the background and the click area are circular, and padding comes last so the whole
            // padded chip can be tapped.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                message.reactions.forEach { r ->
                    Text(
                        text = "${r.emoji} ${r.count}",
                        color = if (r.isOwn) c.accent else c.textSecondary,
                        fontSize = (12 * sp).sp,
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (r.isOwn) c.accent.copy(alpha = 0.15f) else c.surfaceVariant)
                            .clickable {
                                // The chip toggles the user's own reaction: an own chip calls
                                // onRemoveReaction with that emoji, and any other chip calls
                                // onAddReaction, adding the user to that emoji.
                                if (r.isOwn) onRemoveReaction(r.emoji) else onAddReaction(r.emoji)
                            }
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    )
                }
            }
        }

        // mentions row
        if (message.mentions.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The "#" is display only; onMention receives the raw mention string without it.
                message.mentions.forEach { m ->
                    Text(
                        text = "#$m",
                        color = c.accent,
                        fontSize = (12 * sp).sp,
                        modifier = Modifier.clickable { onMention(m) },
                    )
                }
            }
        }
    }

    // message actions menu
    if (showMenu) {
        // The menu is a sibling after the column, not part of its layout. Its third argument is
        // the only path here that clears showMenu, apart from a change of message id. The menu
        // gets onAddReaction but not onRemoveReaction.
        MessageActionsMenu(
            message,
            message.isMine,
            { showMenu = false },
            onReply,
            onCopy,
            onEdit,
            onPin,
            onForward,
            onDelete,
            onAddReaction,
            onSelect,
            onReport,
        )
    }
}
