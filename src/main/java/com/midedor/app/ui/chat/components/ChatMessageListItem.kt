/*
 * Turns one entry of the chat list into its row: a day separator becomes a centered date pill, and
 * a message is mapped through toUiModel into a MessageBubble. Search matches, reply highlighting,
 * upload progress and media summaries arrive as lists and maps keyed by message id, and each row
 * looks itself up in them. Each bubble callback is wrapped so the caller gets the message, its id
 * or its sender id instead of a bare event. A tap on a quote either scrolls this list through
 * listState or falls back to onHighlightReply.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.chat.MessageBubble
import com.midedor.app.ui.chat.util.toUiModel
import com.midedor.app.ui.theme.BubbleStyle
import com.midedor.designsystem.CalmSpeechColors
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.model.UserRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One row of the chat list: a day separator, or a message mapped to its bubble with every action
 * bound to that message.
 */
@Composable
internal fun ChatMessageListItem(
    entries: List<ChatListEntry>,
    index: Int,
    currentMatchIndex: Int,
    matchedMessageIds: List<String>,
    matchedMessageIdSet: Set<String>,
    highlightedReplyMessageId: String?,
    uploadProgressMap: Map<String, Float>,
    mediaMetadataSummaryMap: Map<String, String>,
    currentUserRole: UserRole?,
    isAdminOrModerator: Boolean,
    onReplyClick: (Message) -> Unit,
    onForwardClick: (Message) -> Unit,
    messageIndexInEntries: Map<String, Int>,
    onHighlightReply: (String) -> Unit,
    onReactClick: (String, String) -> Unit,
    onUnreactClick: (String, String) -> Unit,
    onEditClick: (Message) -> Unit,
    onDeleteClick: (String) -> Unit,
    onPinClick: (String) -> Unit,
    onUnpinClick: (String) -> Unit,
    onReadByClick: (String) -> Unit,
    onOpenFullscreenVideo: (String) -> Unit,
    onReportClick: ((String) -> Unit)?,
    onBlockUserClick: ((String) -> Unit)?,
    bubbleStyle: BubbleStyle,
    onTagClick: (String) -> Unit,
    fontScale: Float,
    colors: CalmSpeechColors,
    channelId: String,
    onRetrySendMessage: (Message) -> Unit,
    coroutineScope: CoroutineScope,
    listState: LazyListState,
) {
    // index must be a valid position in entries, because an out-of-range value throws here. The
    // caller therefore has to pass indices from the same list it renders.
    when (val entry = entries[index]) {
        is ChatListEntry.DaySeparator -> {
            Box(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Separator text scales with fontScale, so a scale of 1.25 gives 12 × 1.25 = 15
                // sp.
                Text(
                    text = entry.label,
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.textPrimary.copy(alpha = 0.06f))
                        .padding(horizontal = 14.dp, vertical = 4.dp),
                    color = colors.textSecondary,
                    fontSize = (12 * fontScale).sp,
                )
            }
        }

        is ChatListEntry.MessageEntry -> {
            val m = entry.message
            // The current search match, any other match, and the reply target all render as one
            // highlighted state. An index past the end of the matches highlights nothing.
            val isCurrentMatch = currentMatchIndex >= 0 &&
                matchedMessageIds.getOrNull(currentMatchIndex) == m.id
            // Example: with matches ["a","b"] and currentMatchIndex 1, "b" passes the first test
            // and "a" passes the set test, so both rows are highlighted. With currentMatchIndex
            // -1, the set alone decides.
            val isHighlighted = isCurrentMatch || m.id in matchedMessageIdSet ||
                highlightedReplyMessageId == m.id
            // -1 marks "no upload progress known".
            val progress = uploadProgressMap[m.id] ?: -1f
            val summary = mediaMetadataSummaryMap[m.id]
            // Only the ADMIN role counts here. isAdminOrModerator comes separately from the
            // caller, and both flags go into the UI model.
            val isAdmin = currentUserRole == UserRole.ADMIN
            // The UI model is rebuilt only when the message, its progress, its summary or either
            // role flag changes. channelId and onRetrySendMessage are not keys, so a new value of
            // either is picked up only when a key also changes.
            val uiModel = remember(m, progress, summary, isAdminOrModerator, isAdmin) {
                m.toUiModel(
                    channelId = channelId,
                    // Only failed messages get a retry action.
                    onRetry = if (m.status == MessageStatus.FAILED) ({ onRetrySendMessage(m) }) else null,
                    viewerIsAdminOrMod = isAdminOrModerator,
                    viewerIsAdmin = isAdmin,
                    uploadProgress = progress,
                    mediaMetadataSummary = summary,
                )
            }
            // Edit, reply, forward and retry get the whole message m, most other actions get m.id,
            // and block gets m.senderId. onTagClick and onOpenFullscreenVideo pass through
            // unchanged, and a null report or block callback stays null instead of being wrapped.
            MessageBubble(
                message = uiModel,
                isHighlighted = isHighlighted,
                bubbleStyle = bubbleStyle,
                onReplyClick = { onReplyClick(m) },
                onForwardClick = { onForwardClick(m) },
                onReplyQuoteClick = { targetId ->
                    // A quoted message already in the list is scrolled to; one not loaded is
                    // handed to the caller.
                    val target = messageIndexInEntries[targetId]
                    if (target != null) {
                        // animateScrollToItem suspends, so the scroll is launched in the caller's
                        // scope rather than run in the click lambda.
                        coroutineScope.launch { listState.animateScrollToItem(target) }
                    } else {
                        onHighlightReply(targetId)
                    }
                },
                onReactClick = { emoji -> onReactClick(m.id, emoji) },
                onUnreactClick = { emoji -> onUnreactClick(m.id, emoji) },
                onTagClick = onTagClick,
                onEditClick = { onEditClick(m) },
                onDeleteClick = { onDeleteClick(m.id) },
                onPinClick = { onPinClick(m.id) },
                onUnpinClick = { onUnpinClick(m.id) },
                onReadByClick = { onReadByClick(m.id) },
                onOpenFullscreenVideo = onOpenFullscreenVideo,
                onReportClick = onReportClick?.let { report -> { report(m.id) } },
                onBlockUserClick = onBlockUserClick?.let { block -> { block(m.senderId) } },
            )
        }
    }
}
