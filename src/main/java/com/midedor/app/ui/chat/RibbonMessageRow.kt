/*
 * Renders one chat message as a flat, left-aligned ribbon entry rather than a bubble: a header
 * with avatar, sender name, time and status marks, then an optional reply quote, the content for
 * the message type, reaction chips and tag links. All data comes from a single MessageUiModel, and
 * every user action is passed out through callback parameters rather than handled here. The only
 * local state is whether the action menu is open. A long press on the row or on a video sets it,
 * and the popup's dismiss callback clears it.
 */
package com.midedor.app.ui.chat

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
import com.midedor.app.ui.chat.bubble.BubbleActionMenuPopup
import com.midedor.app.ui.chat.bubble.VideoCircleContent
import com.midedor.app.ui.chat.bubble.VideoRectangleContent
import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.components.AvatarSize
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.LocalUIScalePreference
import com.midedor.shared.domain.model.VideoFormat

/**
 * Ribbon-режим ChatScreen — сообщения как плоский поток контента
 * (не пузыри).
 *
 * Структура ленты:
 *   row { Avatar + name + time + badges }   ← header (всегда виден)
 *   [reply-quote как цитата]
 *   [content: text/image/video во всю ширину]
 *   [reactions row]
 *   [tags row]
 *
 * Особенности:
 *   • Все слева с avatar'ом
 *   • Tags — кликабельные
 *   • Долгое нажатие открывает меню действий
 */
@Composable
fun RibbonMessageRow(
    message: MessageUiModel,
    onReplyClick: () -> Unit = {},
    onForwardClick: () -> Unit = {},
    onEditClick: () -> Unit = {},
    onPinClick: () -> Unit = {},
    onUnpinClick: () -> Unit = {},
    onDeleteClick: () -> Unit = {},
    onReactClick: (String) -> Unit = {},
    onUnreactClick: (String) -> Unit = {},
    onTagClick: (String) -> Unit = {},
    onReplyQuoteClick: (String) -> Unit = {},
    onOpenFullscreenVideo: (String) -> Unit = {},
    onReportClick: (() -> Unit)? = null,
    onBlockUserClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Every font size below is a base size multiplied by this factor, so a factor of 1.2 turns the
    // 14sp name into 16.8sp and the 11sp time into 13.2sp.
    val fontScale = LocalUIScalePreference.current.value.factor
    val palette = CalmSpeechTheme.colors
    // Keyed by message.id so that when this row is reused for a different message, the menu state
    // resets instead of carrying an open menu over to the new message.
    var showActionMenu by remember(message.id) { mutableStateOf(false) }

    // The click area comes before the padding, so the padding also responds to a long press. The
    // empty onClick only satisfies combinedClickable. A deleted message never opens the menu from
    // here.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = {},
                onLongClick = { if (!message.isDeleted) showActionMenu = true },
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: avatar + name + time + badges
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Arguments are passed by position, so their order must match Avatar's parameter order
            // if that signature changes.
            Avatar(
                message.senderName,
                Modifier.size(28.dp),
                message.senderAvatarUrl,
                AvatarSize.SMALL,
            )
            // The name is semibold at 14 base, and the time beside it uses the smaller 11 base in
            // the secondary color.
            Text(
                text = message.senderName,
                color = palette.textPrimary,
                fontSize = (14 * fontScale).sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = message.time,
                color = palette.textSecondary,
                fontSize = (11 * fontScale).sp,
            )
            // The edited label is suppressed for deleted messages, because their content is
            // replaced by the placeholder below.
            if (message.isEdited && !message.isDeleted) {
                Text(
                    text = "изменено",
                    color = palette.textSecondary,
                    fontSize = (11 * fontScale).sp,
                    fontStyle = FontStyle.Italic,
                )
            }
            // The weighted spacer takes the leftover width of the header, pushing the pin icon to
            // the far end of the row.
            Spacer(modifier = Modifier.weight(1f))
            // The pin mark follows the same rule as the edited label and is hidden once a message
            // is deleted.
            if (message.isPinned && !message.isDeleted) {
                Icon(
                    imageVector = Icons.Filled.PushPin,
                    contentDescription = "Закреплено",
                    modifier = Modifier.size(10.dp),
                    tint = palette.primary,
                )
            }
        }

        // Reply-quote
        message.replyTo?.let { reply ->
            ReplyQuoteCard(
                quote = reply,
                isOwn = false,
                onClick = { reply.messageId?.let { onReplyQuoteClick(it) } },
            )
        }

        // Content
        if (message.isDeleted) {
            // For deleted messages this placeholder replaces the content of every type, and the
            // reply quote above still renders if present.
            Text(
                text = "Сообщение удалено",
                modifier = Modifier.fillMaxWidth(),
                color = palette.textSecondary,
                fontSize = (14 * fontScale).sp,
                fontStyle = FontStyle.Italic,
            )
        } else {
            // The content branch runs only for non-deleted messages, which is why the video
            // long-press handlers below can open the menu without checking isDeleted themselves.
            when (message.type) {
                MessageType.TEXT -> {
                    // A null content is rendered as an empty string rather than skipping the Text.
                    val text = MarkdownRenderer.render(message.content ?: "")
                    Text(
                        text = text,
                        modifier = Modifier.fillMaxWidth(),
                        color = palette.textPrimary,
                        fontSize = (15 * fontScale).sp,
                    )
                }
                MessageType.IMAGE -> {
                    // With a null or blank URL the image branch draws nothing at all, so the row
                    // shows only the header, reactions and tags.
                    if (!message.mediaUrl.isNullOrBlank()) {
                        val context = LocalContext.current
                        // A new ImageRequest with crossfade is built on each recomposition from
                        // the current context and the media URL.
                        val request = ImageRequest.Builder(context)
                            .data(message.mediaUrl).crossfade(true).build()
                        AsyncImage(
                            model = request,
                            contentDescription = "Изображение",
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
                        )
                    }
                }
                // The duration is normalised the same way for both shapes: null gives "--:--", ""
                // gives "--:--", "0:00" gives "--:--", and "1:05" passes through unchanged.
                MessageType.VIDEO -> {
                    // Пустая длительность и "0:00" показываются как "--:--"
                    if (message.videoFormat == VideoFormat.RECTANGLE) {
                        // Only the rectangle format gets a tap handler, which asks for fullscreen
                        // playback with the media URL, or an empty string when the URL is null.
                        VideoRectangleContent(
                            mediaUrl = message.mediaUrl,
                            duration = message.duration?.takeIf { it.isNotBlank() && it != "0:00" } ?: "--:--",
                            mediaWidth = message.mediaWidth,
                            mediaHeight = message.mediaHeight,
                            onClick = { onOpenFullscreenVideo(message.mediaUrl ?: "") },
                            onLongClick = { showActionMenu = true },
                        )
                    } else {
                        // Any format other than RECTANGLE, including a null videoFormat, falls
                        // through to the circle view, which receives the message id and no tap
                        // callback.
                        VideoCircleContent(
                            messageId = message.id,
                            mediaUrl = message.mediaUrl,
                            duration = message.duration?.takeIf { it.isNotBlank() && it != "0:00" } ?: "--:--",
                            onLongClick = { showActionMenu = true },
                        )
                    }
                }
                // Voice messages show only a fixed label here, with no player or duration.
                MessageType.VOICE -> {
                    Text(
                        text = "🎤 Голосовое сообщение",
                        modifier = Modifier.fillMaxWidth(),
                        color = palette.textSecondary,
                        fontSize = (14 * fontScale).sp,
                    )
                }
                // When fileName is null, the generic "Файл" label is shown after the paperclip.
                MessageType.FILE -> {
                    Text(
                        text = "📎 ${message.fileName ?: "Файл"}",
                        modifier = Modifier.fillMaxWidth(),
                        color = palette.textSecondary,
                        fontSize = (14 * fontScale).sp,
                    )
                }
                // System text is drawn smaller and centered, but it still sits under the normal
                // sender header, because the header is not branched on type.
                MessageType.SYSTEM -> {
                    Text(
                        text = message.content ?: "",
                        modifier = Modifier.fillMaxWidth(),
                        color = palette.textSecondary,
                        fontSize = (12 * fontScale).sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // Reactions row — как хэштеги под постом
        if (message.reactions.isNotEmpty()) {
            // Each aggregated reaction becomes a pill chip such as "👍 3". The user's own reactions
            // are tinted with the primary color at 15% alpha, and the rest use the background
            // color.
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                message.reactions.forEach { agg ->
                    Text(
                        text = "${agg.emoji} ${agg.count}",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(if (agg.isOwn) palette.primary.copy(alpha = 0.15f) else palette.background)
                            .clickable {
                                // Tapping a chip toggles the user's reaction: an own "👍" chip
                                // calls onUnreactClick("👍"), and any other chip calls onReactClick
                                // with that emoji.
                                if (agg.isOwn) onUnreactClick(agg.emoji) else onReactClick(agg.emoji)
                            }
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                        color = if (agg.isOwn) palette.primary else palette.textSecondary,
                        fontSize = (12 * fontScale).sp,
                    )
                }
            }
        }

        // Tags row — кликабельные хэштеги
        if (message.tags.isNotEmpty()) {
            // Tags are laid out in a single Row with no wrapping.
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The "#" is added only for display, so onTagClick receives the bare tag string.
                message.tags.forEach { tag ->
                    Text(
                        text = "#$tag",
                        modifier = Modifier.clickable { onTagClick(tag) },
                        color = palette.primary,
                        fontSize = (12 * fontScale).sp,
                    )
                }
            }
        }
    }

    // Action Menu — общий для video/image/text
    if (showActionMenu) {
        // The popup is emitted after the Column, not inside it. isOwn comes from the message
        // itself, unlike the quote card above, which is always shown as not own. The other
        // callbacks are forwarded unchanged, including null report and block handlers.
        BubbleActionMenuPopup(
            message = message,
            isOwn = message.isOwn,
            onDismiss = { showActionMenu = false },
            onReplyClick = onReplyClick,
            onForwardClick = onForwardClick,
            onEditClick = onEditClick,
            onPinClick = onPinClick,
            onUnpinClick = onUnpinClick,
            onDeleteClick = onDeleteClick,
            onReactClick = onReactClick,
            onReportClick = onReportClick,
            onBlockUserClick = onBlockUserClick,
        )
    }
}
