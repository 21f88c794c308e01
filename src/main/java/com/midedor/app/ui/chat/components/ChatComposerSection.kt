/*
 * Builds the chat composer from top to bottom: a reply preview, an edit preview, a mention
 * dropdown, an attachment preview, and then either the input bar or a locked banner. The function
 * keeps no state of its own. Each section shows or hides based only on its parameters and passes
 * its callbacks straight through. Without write permission, the attachment preview and input bar
 * are dropped, but the reply, edit and mention sections can still appear.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable

import com.midedor.app.ui.chat.ComposerAttachmentBar
import com.midedor.app.viewmodel.MentionSuggestion
import com.midedor.app.viewmodel.chat.PendingAttachment
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageType

@Composable
@Suppress("LongParameterList")
internal fun ChatComposerSection(
    canWrite: Boolean,
    messageText: String,
    cursorPosition: Int,
    replyingTo: Message?,
    editingMessage: Message?,
    showMentionSuggestions: Boolean,
    mentionSuggestions: List<MentionSuggestion>,
    pendingAttachment: PendingAttachment?,
    isOnline: Boolean,
    onMessageTextChange: (String, Int) -> Unit,
    onSendClick: () -> Unit,
    onMicClick: () -> Unit,
    onCircleVideoClick: () -> Unit,
    onAttachClick: () -> Unit,
    onClearReply: () -> Unit,
    onCancelEditing: () -> Unit,
    onSelectMention: (MentionSuggestion) -> Unit,
    onRemoveAttachment: () -> Unit
) {
    // The offset lambda receives the bar's full height, so the bar slides in from below by its own
    // height and leaves the same way.
    AnimatedVisibility(
        visible = replyingTo != null,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
    ) {
        replyingTo?.let { msg ->
            val isMedia = msg.type == MessageType.IMAGE || msg.type == MessageType.VIDEO
            // Only IMAGE and VIDEO replies pass a preview URL, preferring thumbnailUrl and falling
            // back to mediaUrl; other types pass null.
            ReplyPreviewBar(
                replyToName = msg.senderName,
                replyToText = msg.content ?: when (msg.type) {
                    MessageType.IMAGE -> "Фото"
                    MessageType.VIDEO -> "Видео-кружочек"
                    MessageType.VOICE -> "Голосовое сообщение"
                    MessageType.FILE -> "Файл"
                    else -> "Сообщение"
                },
                replyToMediaUrl = if (isMedia) msg.mediaMetadata?.thumbnailUrl ?: msg.mediaUrl else null,
                onDismiss = onClearReply
            )
        }
    }

    // Edit Preview
    AnimatedVisibility(
        visible = editingMessage != null,
        enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
        exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
    ) {
        // A null content gives an empty edit text.
        editingMessage?.let { msg ->
            EditPreviewBar(
                editText = msg.content ?: "",
                onDismiss = onCancelEditing
            )
        }
    }

    // Mention suggestions
    if (showMentionSuggestions && mentionSuggestions.isNotEmpty()) {
        // The flag alone is not enough: an empty suggestion list with the flag set shows nothing.
        MentionSuggestionsDropdown(
            suggestions = mentionSuggestions,
            onSelect = { onSelectMention(it) }
        )
    }

    // Attachment preview
    pendingAttachment?.let { attachment ->
        if (canWrite) {
            // A pending attachment stays hidden while canWrite is false.
            ComposerAttachmentBar(
                attachment = attachment,
                onRemove = onRemoveAttachment
            )
        }
    }

    // Message input
    if (!canWrite) {
        // In read-only mode, the banner takes the input bar's place.
        LockedComposerBanner()
    } else {
    // hasAttachment is true whenever an attachment is pending.
    ChatInputBar(
        messageText = messageText,
        onMessageTextChange = onMessageTextChange,
        onSendClick = onSendClick,
        onMicClick = onMicClick,
        onCircleVideoClick = onCircleVideoClick,
        onAttachClick = onAttachClick,
        isOnline = isOnline,
        hasAttachment = pendingAttachment != null
    )
    }
}
