/*
 * Builds the item renderer for a chat message list whose entries are either day separators or
 * messages. The returned lambda is called with a list index. A separator becomes a centred,
 * rounded label. A message is converted into a MessageUiModel, using the per-message progress and
 * error maps and the caller's permissions, and paired with per-message callbacks that bind the
 * message id. Both the model and the callbacks are cached with remember so that unchanged rows
 * reuse them. MessageBubbleContent then draws the result, with highlight, selection and focus
 * merged into one flag.
 */
package app.chat.messages

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.chat.settings.BubbleStyle
import app.chat.ui3.DeliveryStatus
import app.chat.ui3.LinkPreviewUi
import app.chat.ui3.MessageBubbleContent
import app.chat.ui3.MessageKind
import app.chat.ui3.MessageUiModel
import app.chat.ui3.ReactionUiModel
import app.chat.ui3.ReplyQuote
import app.ui.screens.AppColors
import app.ui.screens.ChatThemeColors
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.model.UserRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Receives all list state and handlers up front and returns a composable lambda for LazyItemScope.
 * The caller keeps items, the id collections and the maps current, and each recomposition reads
 * them through the closure.
 */
internal fun messageListItemContent(
    items: List<MessageListEntry>,
    highlightIndex: Int,
    highlightIds: List<String>,
    selectedIds: Set<String>,
    focusedMessageId: String?,
    progressByMessageId: Map<String, Float>,
    errorByMessageId: Map<String, String>,
    userRole: UserRole,
    canManageMessages: Boolean,
    onMenuAction: (Message) -> Unit,
    onRetryAction: (Message) -> Unit,
    reactionsByMessage: HashMap<String, Int>,
    onReact: (String) -> Unit,
    onOpenMedia: (String, String) -> Unit,
    onOpenLink: (String, String) -> Unit,
    onAvatarClick: (Message) -> Unit,
    onEdit: (String) -> Unit,
    onDelete: (String) -> Unit,
    onPin: (String) -> Unit,
    onForward: (String) -> Unit,
    onCopyText: (String) -> Unit,
    onSelect: ((String) -> Unit)?,
    onTranslate: ((String) -> Unit)?,
    onOpenThread: ((String) -> Unit)?,
    fontScale: Float,
    theme: ChatThemeColors,
    channelId: String,
    onResend: (Message) -> Unit,
    mediaCache: LazyListState,
    scope: CoroutineScope,
): @Composable LazyItemScope.(Int) -> Unit {
    // The bubble style is fixed here, so every message row gets the same style regardless of any
    // setting.
    val bubbleStyle = BubbleStyle.BUBBLE
    // The index must fall inside items, because items[index] is read without a bounds check.
    return { index ->
        when (val entry = items[index]) {
            is MessageListEntry.DaySeparator -> {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The font size follows fontScale, so a scale of 1.5 turns the base 12 into
                    // 18.sp.
                    Text(
                        text = entry.label,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(AppColors.Separator.copy(alpha = 0.06f))
                            .padding(horizontal = 14.dp, vertical = 4.dp),
                        color = theme.mutedText,
                        fontSize = (12 * fontScale).sp,
                    )
                }
            }

            is MessageListEntry.MessageEntry -> {
                val m = entry.message
                val idText = m.id.toString()
                // Only the single id at highlightIndex counts as highlighted. A negative index or
                // one past the end of highlightIds gives false instead of throwing. For example,
                // index 2 with three ids checks only the third id.
                val highlighted = if (highlightIndex >= 0) {
                    highlightIds.size > highlightIndex && highlightIds[highlightIndex] == idText
                } else {
                    false
                }
                val selected = idText in selectedIds
                val focused = focusedMessageId == idText
                // A value of -1f marks a message that has no entry in the progress map, so the
                // model can tell "no upload in progress" apart from 0% progress.
                val progress = progressByMessageId[m.id] ?: -1f
                val error = errorByMessageId[m.id]
                val isAdmin = userRole == UserRole.ADMIN
                // The model is rebuilt only when the message, its progress, its error or the
                // permission inputs change. Otherwise the cached instance is reused across
                // recompositions.
                val uiModel = remember(
                    m,
                    progress,
                    error,
                    canManageMessages,
                    isAdmin,
                ) {
                    // A retry action exists only for FAILED messages, and it calls onResend with
                    // this message. Every other status leaves failedAction null.
                    val failedAction: (() -> Unit)? = when {
                        m.status == MessageStatus.FAILED -> { { onResend(m) } }
                        else -> null
                    }
                    // The creation instant is converted with the device's current zone, so the
                    // displayed time follows the system time zone.
                    val time = m.createdAt.toLocalDateTime(TimeZone.currentSystemDefault())
                    MessageUiModel(
                        id = m.id,
                        channelId = channelId,
                        senderId = m.senderId,
                        senderName = m.senderName,
                        senderAvatarUrl = m.senderAvatarUrl,
                        isMine = m.isMine,
                        content = m.content,
                        kind = when (m.type) {
                            // Each domain type maps to the MessageKind of the same name. Because
                            // the when has no else branch, a new MessageType will not compile
                            // until it is handled here.
                            MessageType.TEXT -> MessageKind.TEXT
                            MessageType.VOICE -> MessageKind.VOICE
                            MessageType.VIDEO -> MessageKind.VIDEO
                            MessageType.IMAGE -> MessageKind.IMAGE
                            MessageType.FILE -> MessageKind.FILE
                            MessageType.SYSTEM -> MessageKind.SYSTEM
                        },
                        mediaUrl = m.mediaUrl,
                        durationText = m.mediaMetadata?.durationMs?.let { dur ->
                            "${dur / 1000 / 60}:${(dur / 1000 % 60).toString().padStart(2, '0')}"
                        },
                        replyQuote = m.replyTo?.let { reply ->
                            ReplyQuote(
                                messageId = reply.messageId,
                                senderName = reply.senderName,
                                contentPreview = reply.contentPreview ?: "",
                                type = reply.type,
                                mediaUrl = reply.mediaUrl,
                            )
                        },
                        reactions = m.reactions.map {
                            // The reaction fields are passed by position in the order emoji,
                            // count, isReacted, users, which must match the ReactionUiModel
                            // constructor.
                            ReactionUiModel(
                                it.emoji,
                                it.count,
                                it.isReacted,
                                it.users,
                            )
                        },
                        // Hashtags not preceded by URL characters; word characters and Cyrillic letters
                        hashtags = m.content?.let { c ->
                            Regex("(?<![A-Za-z0-9/?=&])#[\\w\\u0400-\\u04FF]+")
                                .findAll(c)
                                .map { it.value }
                                .distinct()
                                .toList()
                        } ?: emptyList(),
                        timeText = "${time.hour.toString().padStart(2, '0')}:${time.minute.toString().padStart(2, '0')}",
                        deliveryStatus = when (m.status) {
                            // The delivery status is a one-to-one copy of the domain status.
                            // isRead and canShowStatus are computed separately below, from the
                            // status and isPending.
                            MessageStatus.PENDING -> DeliveryStatus.PENDING
                            MessageStatus.SENT -> DeliveryStatus.SENT
                            MessageStatus.DELIVERED -> DeliveryStatus.DELIVERED
                            MessageStatus.READ -> DeliveryStatus.READ
                            MessageStatus.FAILED -> DeliveryStatus.FAILED
                        },
                        canShowStatus = !m.isPending,
                        isRead = m.status == MessageStatus.READ,
                        readByCount = m.readByCount,
                        forwardedFrom = m.mediaMetadata?.forwardedFrom,
                        fileName = m.mediaMetadata?.fileName,
                        fileSize = m.mediaMetadata?.fileSize,
                        mimeType = m.mediaMetadata?.mimeType,
                        transcription = m.mediaMetadata?.transcription,
                        linkPreview = m.mediaMetadata?.linkPreview?.let {
                            // The link preview fields are passed by position in the order url,
                            // title, description, image, domain.
                            LinkPreviewUi(it.url, it.title, it.description, it.image, it.domain)
                        },
                        failedAction = failedAction,
                        waveform = m.mediaMetadata?.waveform,
                        isEdited = m.editedAt != null && !m.isDeleted,
                        isDeleted = m.isDeleted,
                        isPinned = m.isPinned,
                        epochMillis = m.createdAt.toEpochMilliseconds(),
                        canReply = !(m.type == MessageType.SYSTEM || m.isDeleted || m.isPending),
                        canEdit = !m.isDeleted && (m.isMine || canManageMessages),
                        canDelete = !m.isDeleted && canManageMessages,
                        isAdmin = isAdmin,
                        progress = progress,
                        errorText = error,
                        mediaStatus = m.mediaStatus,
                        thumbnailUrl = m.mediaMetadata?.thumbnailUrl,
                        videoFormat = m.videoFormat,
                        width = m.mediaMetadata?.width,
                        height = m.mediaMetadata?.height,
                    )
                }
                // Each callback below is remembered against the message id and the outer handler,
                // so its identity stays stable while neither changes. Durations, computed in the
                // model above, are shown as minutes and zero-padded seconds, so 125000 ms becomes
                // "2:05". Hashtags are de-duplicated in first-seen order. The time is a 24-hour
                // HH:mm, so 9:05 becomes "09:05".
                val onClickMenu = remember(idText, onMenuAction) {
                    { onMenuAction(m) }
                }
                val onClickRetry = remember(idText, onRetryAction) {
                    { onRetryAction(m) }
                }
                // When reactionsByMessage has an index for the given id, the list scrolls to that
                // position. Only when there is no index is onReact called.
                val onClickReact = remember(idText, reactionsByMessage, onReact) {
                    { messageId: String ->
                        val target = reactionsByMessage[messageId]
                        if (target != null) {
                            // The scroll animation suspends, so it is launched in the supplied
                            // scope rather than run inside the click handler.
                            scope.launch { mediaCache.animateScrollToItem(target) }
                        } else {
                            onReact(messageId)
                        }
                    }
                }
                // The media and link openers prepend this message's id to the value the bubble
                // reports, so the handler receives both.
                val onClickOpenMedia = remember(idText, onOpenMedia) { { value: String -> onOpenMedia(idText, value) } }
                val onClickOpenLink = remember(idText, onOpenLink) { { value: String -> onOpenLink(idText, value) } }
                val onClickAvatar = remember(idText, onAvatarClick) { { onAvatarClick(m) } }
                val onEditMsg = remember(idText, onEdit) { { onEdit(idText) } }
                val onDeleteMsg = remember(idText, onDelete) { { onDelete(idText) } }
                val onPinMsg = remember(idText, onPin) { { onPin(idText) } }
                val onForwardMsg = remember(idText, onForward) { { onForward(idText) } }
                // The copy handler passes on whatever text the bubble supplies, not the message
                // content.
                val onCopyMsg = remember(idText, onCopyText) { { text: String -> onCopyText(text) } }
                val senderIdStr = uiModel.senderId
                // A null onSelect leaves selection unavailable for the bubble. Otherwise the
                // handler is bound to this message's id.
                val selectMsg = onSelect?.let { fn ->
                    remember(idText, fn) { { fn(idText) } }
                }
                // Translation is offered only when the sender id is not blank, and the handler
                // receives the sender id rather than the message id.
                val translateMsg = onTranslate?.takeIf { senderIdStr.isNotBlank() }?.let { fn ->
                    remember(senderIdStr, fn) { { fn(senderIdStr) } }
                }
                // Search highlighting, selection and focus are merged into a single isHighlighted
                // flag, so the bubble cannot tell them apart. Flags set on the model govern the
                // actions. Edits are flagged only on messages that are not deleted. Replies are
                // blocked for system, deleted and pending messages. Editing needs ownership or
                // manage rights, while deleting always needs manage rights, even for the sender's
                // own messages.
                MessageBubbleContent(
                    model = uiModel,
                    isHighlighted = highlighted || selected || focused,
                    bubbleStyle = bubbleStyle,
                    onMenuAction = onClickMenu,
                    onRetryAction = onClickRetry,
                    onReact = onClickReact,
                    onOpenMedia = onClickOpenMedia,
                    onOpenLink = onClickOpenLink,
                    onOpenThread = onOpenThread,
                    onAvatarClick = onClickAvatar,
                    onEdit = onEditMsg,
                    onDelete = onDeleteMsg,
                    onPin = onPinMsg,
                    onForward = onForwardMsg,
                    onCopyText = onCopyMsg,
                    onSelect = selectMsg,
                    onTranslate = translateMsg,
                    null,
                )
            }
        }
    }
}
