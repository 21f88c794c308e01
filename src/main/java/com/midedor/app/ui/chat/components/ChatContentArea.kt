/*
 * Composes the chat body from channel state passed in by the caller: an optional pinned-messages
 * bar, then either a loading skeleton or the message list, and then a typing indicator. It holds
 * no state of its own. Every value and callback, including the shared LazyListState, is forwarded
 * unchanged to ChatMessageList, so the caller drives scrolling, paging and search highlighting.
 * The pieces are emitted as siblings with no wrapping layout, so their arrangement depends on the
 * caller's layout scope.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.midedor.app.ui.components.SkeletonMessageList
import com.midedor.app.ui.theme.BubbleStyle
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.UserRole

/**
 * matchedMessageIdSet, uploadProgressMap and mediaMetadataSummaryMap default to empty, and the
 * report and block callbacks default to null, so callers may omit them. modifier is applied only
 * to the message list, not to the pinned bar, skeleton or typing indicator.
 */
@Composable
fun ChatContentArea(
    channelId: String,
    filteredMessages: List<Message>,
    pinnedMessages: List<Message>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    hasMore: Boolean,
    channelUnreadCount: Int,
    isAtBottom: Boolean,
    currentMatchIndex: Int,
    matchedMessageIds: List<String>,
    matchedMessageIdSet: Set<String> = emptySet(),
    highlightedReplyMessageId: String?,
    bubbleStyle: BubbleStyle,
    currentUserId: String?,
    isAdminOrModerator: Boolean,
    currentUserRole: UserRole?,
    typingUserName: String?,
    listState: LazyListState,
    onLoadMore: () -> Unit,
    onScrollToBottom: () -> Unit,
    onRetrySendMessage: (Message) -> Unit,
    onReplyClick: (Message) -> Unit,
    onForwardClick: (Message) -> Unit,
    onReactClick: (String, String) -> Unit,
    onUnreactClick: (String, String) -> Unit,
    onTagClick: (String) -> Unit,
    onEditClick: (Message) -> Unit,
    onDeleteClick: (String) -> Unit,
    onPinClick: (String) -> Unit,
    onUnpinClick: (String) -> Unit,
    onReadByClick: (String) -> Unit,
    onOpenFullscreenVideo: (String) -> Unit,
    onHighlightReply: (String?) -> Unit,
    onTapPinned: (String) -> Unit,
    uploadProgressMap: Map<String, Float> = emptyMap(),
    mediaMetadataSummaryMap: Map<String, String> = emptyMap(),
    onReportClick: ((String) -> Unit)? = null,
    onBlockUserClick: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The bar is emitted only when at least one pinned message exists, so an empty list adds
    // nothing to the layout.
    if (pinnedMessages.isNotEmpty()) {
        PinnedMessagesBar(
            pinned = pinnedMessages,
            onTapPinned = onTapPinned,
        )
    }

    // The skeleton replaces the list only while loading with nothing to show. With isLoading true
    // and 0 messages, 5 placeholders appear, but with isLoading true and 12 cached messages the
    // list stays visible.
    if (isLoading && filteredMessages.isEmpty()) {
        SkeletonMessageList(itemCount = 5)
    } else {
        ChatMessageList(
            channelId = channelId,
            messages = filteredMessages,
            isRefreshing = isRefreshing,
            hasMore = hasMore,
            unreadCount = channelUnreadCount,
            isAtBottom = isAtBottom,
            currentMatchIndex = currentMatchIndex,
            matchedMessageIds = matchedMessageIds,
            matchedMessageIdSet = matchedMessageIdSet,
            highlightedReplyMessageId = highlightedReplyMessageId,
            bubbleStyle = bubbleStyle,
            currentUserId = currentUserId,
            isAdminOrModerator = isAdminOrModerator,
            currentUserRole = currentUserRole,
            listState = listState,
            onLoadMore = onLoadMore,
            onScrollToBottom = onScrollToBottom,
            onRetrySendMessage = onRetrySendMessage,
            onReplyClick = onReplyClick,
            onForwardClick = onForwardClick,
            onReactClick = onReactClick,
            onUnreactClick = onUnreactClick,
            onTagClick = onTagClick,
            onEditClick = onEditClick,
            onDeleteClick = onDeleteClick,
            onPinClick = onPinClick,
            onUnpinClick = onUnpinClick,
            onReadByClick = onReadByClick,
            onOpenFullscreenVideo = onOpenFullscreenVideo,
            onHighlightReply = onHighlightReply,
            uploadProgressMap = uploadProgressMap,
            mediaMetadataSummaryMap = mediaMetadataSummaryMap,
            onReportClick = onReportClick,
            onBlockUserClick = onBlockUserClick,
            modifier = modifier,
        )

        // The typing indicator sits inside the else branch, so it never appears alongside the
        // skeleton.
        if (typingUserName != null) {
            TypingIndicator(userName = typingUserName)
        }
    }
}
