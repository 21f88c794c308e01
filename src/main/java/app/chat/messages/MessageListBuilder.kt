/*
 * Fills a lazy list with one item per message-list entry, plus a trailing spacer. All rendering of
 * an entry is handed to MessageListItemContent. Keys and content types are worked out per index by
 * IndexedItemInvoker over the same entries list, each with its own ChannelItemKeyMapper. This
 * means item identity follows the entry list. The callbacks, lookup maps, scope and list state are
 * passed through to the item content unchanged.
 */
package app.chat.messages

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import app.chat.ui3.ChannelItemKeyMapper
import app.offlinecache.ui.IndexedItemInvoker
import app.ui.screens.AppColors
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.UserRole
import kotlinx.coroutines.CoroutineScope

class MessageListBuilder(private val entries: List<MessageListEntry>, private val messages: Collection<Message>, private val highlightedMessageId: Int, private val matchedMessageIds: List<String>, private val selectedMessageIds: Set<String>, private val currentUserId: String, private val canModerateCurrentUser: Boolean, private val userRole: UserRole, private val readReceiptsByMessageId: Map<String, List<String>>, private val idToDisplayNameMap: Map<String, String>, private val onReplyClick: (Message) -> Unit, private val onForwardClick: (Message) -> Unit, private val messageIndexInEntries: HashMap<String, Int>, private val onHighlightReply: (String?) -> Unit, private val onReactClick: (Message, String) -> Unit, private val onUnreactClick: (Message, String) -> Unit, private val onEditClick: (Message) -> Unit, private val onDeleteClick: (Message) -> Unit, private val onPinClick: (Message) -> Unit, private val onUnpinClick: (Message) -> Unit, private val onReadByClick: (Message) -> Unit, private val onOpenFullscreenVideo: (String) -> Unit, private val onAvatarClick: (String) -> Unit, private val onMentionClick: (String) -> Unit, private val onTagClick: (String) -> Unit, private val screenWidthDp: Float, private val colors: AppColors, private val channelId: String, private val onRetrySendMessage: (Message) -> Unit, private val coroutineScope: CoroutineScope, private val listState: LazyListState) : (LazyListScope) -> Unit {
    private val bubbleStyle = app.chat.BubbleStyle.BUBBLE
    override fun invoke(scope: LazyListScope) {
        // The item count comes from entries, while the spacer below depends on messages, so the
        // two collections must be kept consistent by the caller.
        val count = entries.size
        val keys2 = ChannelItemKeyMapper(12)
        val keys = ChannelItemKeyMapper(13)
        
        // Key, content type and item content all index into the same entries list, so each index
        // in 0 until count must be valid for all three.
        scope.items(
            count = count,
            key = IndexedItemInvoker(keys2, entries, 9),
            contentType = IndexedItemInvoker(keys, entries, 10),
            itemContent = MessageListItemContent(entries, highlightedMessageId, matchedMessageIds, selectedMessageIds, currentUserId, readReceiptsByMessageId, idToDisplayNameMap, userRole, canModerateCurrentUser, onReplyClick, onForwardClick, messageIndexInEntries, onHighlightReply, onReactClick, onUnreactClick, onEditClick, onDeleteClick, onPinClick, onUnpinClick, onReadByClick, onOpenFullscreenVideo, onAvatarClick, onMentionClick, onTagClick, screenWidthDp, colors, channelId, onRetrySendMessage, coroutineScope, listState)
        )
        
        // trailing spacer only when there is at least one message
        if (messages.isNotEmpty()) {
            // Lazy list keys must be unique, so no entry key may equal "bottom_spacer". When
            // messages is empty the spacer is left out and only the entry items remain.
            scope.item(
                key = "bottom_spacer",
                contentType = "spacer",
                content = { }
            )
        }
    }
}
