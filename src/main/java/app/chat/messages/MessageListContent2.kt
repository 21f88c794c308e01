/*
 * Holds every argument the MessageList composable needs and renders MessageList with them when
 * invoked, always using the BUBBLE bubble style. Because invoke is marked @Composable, it can only
 * be called from composition. All inputs are private read-only references set at construction, so
 * changing any input means building a new instance.
 */
package app.chat.messages

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.UserRole

class MessageListContent2(
    private val channelId: String,
    private val messages: List<Message>,
    private val showAvatars: Boolean,
    private val showSenderNames: Boolean,
    private val unreadCount: Int,
    private val isLoading: Boolean,
    private val highlightedMessageId: Int,
    private val matchedMessageIds: List<String>,
    private val selectedMessageIds: Set<String>,
    private val searchQuery: String,
    private val currentUserName: String,
    private val canModerateCurrentUser: Boolean,
    private val userRole: UserRole,
    private val listState: LazyListState,
    private val onLoadMore: () -> Unit,
    private val onScrollToBottom: () -> Unit,
    private val onRetrySendMessage: (Message) -> Unit,
    private val onReplyClick: (Message) -> Unit,
    private val onForwardClick: (Message) -> Unit,
    private val onReactClick: (Message, String) -> Unit,
    private val onUnreactClick: (Message, String) -> Unit,
    private val onTagClick: (String) -> Unit,
    private val onEditClick: (Message) -> Unit,
    private val onDeleteClick: (Message) -> Unit,
    private val onPinClick: (Message) -> Unit,
    private val onUnpinClick: (Message) -> Unit,
    private val onReadByClick: (Message) -> Unit,
    private val onOpenFullscreenVideo: (String) -> Unit,
    private val onHighlightReply: (String?) -> Unit,
    private val reactionsByMessageId: Map<String, List<String>>,
    private val avatarImageUrlByUserId: Map<String, String>,
    private val onMessageLongClick: (Message) -> Unit,
    private val onAvatarClick: (String) -> Unit,
    private val listModifier: Modifier
) {
    // No constructor parameter affects this value; every call renders with the BUBBLE style.
    private val currentStyle = app.chat.BubbleStyle.BUBBLE

    // Each stored field is forwarded by name. Only three arguments come from differently named
    // sources: currentUserId receives currentUserName, modifier receives listModifier, and
    // bubbleStyle receives currentStyle. A maintainer renaming a field should check these three
    // mappings.
    @Composable
    operator fun invoke() {
        MessageList(
            channelId = channelId,
            messages = messages,
            showAvatars = showAvatars,
            showSenderNames = showSenderNames,
            unreadCount = unreadCount,
            isLoading = isLoading,
            highlightedMessageId = highlightedMessageId,
            matchedMessageIds = matchedMessageIds,
            selectedMessageIds = selectedMessageIds,
            searchQuery = searchQuery,
            currentUserId = currentUserName,
            canModerateCurrentUser = canModerateCurrentUser,
            userRole = userRole,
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
            reactionsByMessageId = reactionsByMessageId,
            avatarImageUrlByUserId = avatarImageUrlByUserId,
            onMessageLongClick = onMessageLongClick,
            onAvatarClick = onAvatarClick,
            modifier = listModifier,
            bubbleStyle = currentStyle
        )
    }
}
