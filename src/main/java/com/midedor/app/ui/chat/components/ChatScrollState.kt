package com.midedor.app.ui.chat.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.midedor.shared.domain.model.Message
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first

/**
 * isAtBottom is passed in as a value, not computed from listState here.
 */
class ChatScrollState(
    val listState: LazyListState,
    val isAtBottom: Boolean,
    val highlightedReplyMessageId: String?,
    val setHighlightedReplyMessageId: (String?) -> Unit,
)

@Composable
fun rememberChatScrollState(
    channelId: String,
    messages: List<Message>,
    filteredMessages: List<Message>,
    isLoading: Boolean,
    isRefreshing: Boolean,
    hasMore: Boolean,
    currentUserId: String?,
    currentMatchIndex: Int,
    matchedMessageIds: List<String>,
    scrollToMessageId: String?,
    onLoadMore: () -> Unit,
    onSendReadReceipt: (String) -> Unit,
): ChatScrollState {
    val listState = rememberLazyListState()

    val isAtBottom by remember {
        derivedStateOf {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            val totalItems = listState.layoutInfo.totalItemsCount
            // At bottom when the list is empty or the last or second-to-last item is visible, e.g.
            // 20 items with index 18 visible gives 18 >= 18.
            totalItems == 0 || lastVisible >= totalItems - 2
        }
    }

    var didInitialScroll by remember(channelId) { mutableStateOf(false) }

    //  Pagination: load more when near the top of the list. The list sits at its first item until
    //  the initial jump to the latest message, so nothing is loaded before that jump.
    val shouldLoadMore by remember(hasMore, isLoading, isRefreshing) {
        derivedStateOf {
            val firstVisible = listState.firstVisibleItemIndex
            didInitialScroll && firstVisible <= 3 && hasMore && !isLoading && !isRefreshing
        }
    }

    // Keyed on the boolean, so onLoadMore runs once each time the condition turns true, not on
    // every scroll frame.
    LaunchedEffect(shouldLoadMore) {
        if (shouldLoadMore) onLoadMore()
    }

    var highlightedReplyMessageId by remember { mutableStateOf<String?>(null) }

    //  Use the actual last SERVER message id for read receipt
    //  Store the last successfully sent read receipt id (server messages only) to avoid duplicates
    var lastSentReadId by remember(channelId) { mutableStateOf<String?>(null) }

    //  Mark as read when channel changes OR new server message arrives
    LaunchedEffect(filteredMessages, channelId) {
        // Ids with the "temp_" prefix are skipped, so a receipt is only sent for a server id;
        // lastSentReadId resets when channelId changes.
        val lastServerId = filteredMessages.lastOrNull { !it.id.startsWith("temp_") }?.id
        // Resending the same id is suppressed, so a recomposition with unchanged messages sends
        // nothing.
        if (lastServerId != null && lastServerId != lastSentReadId) {
            lastSentReadId = lastServerId
            onSendReadReceipt(lastServerId)
        }
    }

    //  Scroll to current match when search changes
    LaunchedEffect(currentMatchIndex, matchedMessageIds) {
        if (currentMatchIndex >= 0 && matchedMessageIds.isNotEmpty()) {
            // currentMatchIndex must stay below matchedMessageIds.size, or this index throws.
            val targetMessageId = matchedMessageIds[currentMatchIndex]
            val itemIndex = filteredMessages.indexOfFirst { it.id == targetMessageId }
            if (itemIndex >= 0) {
                // List item index is offset by one from the message index
                listState.animateScrollToItem(itemIndex + 1)
            }
        }
    }

    //  Initial scroll to bottom on first load (e.g. when navigating to the chat)
    //  -> scroll instantly to the latest message.
    //  If a reply deep-link is active, scroll to that message instead.
    // Restarts whenever size or loading changes; each early return just waits for the next
    // restart, and didInitialScroll keeps the jump to once per channel.
    LaunchedEffect(channelId, messages.size, isLoading) {
        if (didInitialScroll) return@LaunchedEffect
        // Wait for loading to finish if messages are still fetching
        if (isLoading) return@LaunchedEffect
        // Wait until we actually have messages to scroll to
        if (messages.isEmpty()) return@LaunchedEffect

        // Wait until the LazyList is composed: content has been laid out and
        // its totalItemsCount is > 0. Uses snapshotFlow so we react to layout
        // changes without busy-polling the main thread.
        snapshotFlow { listState.layoutInfo.totalItemsCount }
            .filter { it > 0 }
            .first()

        // Allow one extra frame for layout to settle
        delay(16L)
        val totalItems = listState.layoutInfo.totalItemsCount
        if (totalItems <= 0) return@LaunchedEffect

        if (scrollToMessageId == null) {
            //  Default: jump to the latest message (no animation on first load)
            listState.scrollToItem(totalItems - 1)
            didInitialScroll = true
            return@LaunchedEffect
        }

        //  Reply deep-link: jump directly to the target message (no intermediate
        //  scroll-to-bottom), then highlight it briefly.
        val filteredIndex = filteredMessages.indexOfFirst { it.id == scrollToMessageId }
        // Same one-item offset as the search scroll, e.g. filtered index 4 becomes list item 5.
        val targetIndex = if (filteredIndex >= 0) filteredIndex + 1 else null
        if (targetIndex == null) {
            // Target not found -> fall back to bottom
            listState.scrollToItem(totalItems - 1)
            didInitialScroll = true
            return@LaunchedEffect
        }

        // Jump directly to target
        listState.scrollToItem(targetIndex)
        highlightedReplyMessageId = scrollToMessageId

        // Keep the bubble highlighted for 2s, then restore.
        delay(2_000L)
        highlightedReplyMessageId = null
        // Set only after the highlight delay, so the follow-new-messages effect stays idle while
        // the target is shown.
        didInitialScroll = true
    }

    //I scroll solo se l'utente e' gia in fondo, oppure ha appena mandato lui il messaggio.
    LaunchedEffect(messages.lastOrNull()?.id, messages.size, didInitialScroll) {
        // Skip the initial load: the dedicated "initial scroll" effect above
        // handles it with an instant jump.
        if (!didInitialScroll) return@LaunchedEffect
        if (messages.isEmpty()) return@LaunchedEffect
        // Read before the new item is laid out, so this reflects the position the user was at; no
        // further scroll also counts as bottom.
        val wasAtBottom = listState.canScrollForward.not() ||
            (listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1) >= listState.layoutInfo.totalItemsCount - 2
        val isSelfSend = messages.lastOrNull()?.senderId == currentUserId
        if (wasAtBottom || isSelfSend) {
            // Wait until the LazyList has composed the new item (totalItemsCount
            // grew) before scrolling, then allow one extra frame for layout to
            // settle.
            val required = messages.size
            // Suspends until the list holds at least as many items as messages, so the scroll does
            // not target a stale last index.
            snapshotFlow { listState.layoutInfo.totalItemsCount }
                .filter { it >= required }
                .first()
            delay(16L)
            val totalItems = listState.layoutInfo.totalItemsCount
            if (totalItems > 0) {
                listState.animateScrollToItem(totalItems - 1)
            }
        }
    }

    //  Return the scroll state
    return ChatScrollState(
        listState,
        isAtBottom,
        highlightedReplyMessageId,
        { highlightedReplyMessageId = it }
    )
}
