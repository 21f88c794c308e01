/*
 * Shows a channel's messages as a lazy list, with a day separator before each run of messages that
 * share a local calendar date, pull-to-refresh, and an animated scroll-to-latest button.
 * buildEntries flattens the messages into separator and message entries, and this is redone only
 * when the messages or today's date change. chatEntryKey gives each entry its list key.
 * ChatMessageList also maps message ids to entry positions and passes that map, the entries and
 * every callback to ChatMessageListItem for each row. The caller owns listState and decides
 * whether the list counts as being at the bottom.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.midedor.app.ui.chat.ChatRoomScrollFAB
import com.midedor.app.ui.theme.BubbleStyle
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.LocalUIScalePreference
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.UserRole
import kotlinx.datetime.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

/**
 * Стабильный ключ записи списка.
 * Для разделителей дат — "day_" + дата, для сообщений — непустой clientNonce, иначе localId, иначе [Message.id].
 */
fun chatEntryKey(entry: ChatListEntry): Any = when (entry) {
    is ChatListEntry.DaySeparator -> "day_${entry.date}"
    is ChatListEntry.MessageEntry -> entry.message.clientNonce?.takeIf { it.isNotBlank() }
        ?: entry.message.localId
        ?: entry.message.id
}

/**
 * Walks the messages in the given order and inserts a separator each time a message's local date
 * differs from the one before it. For example, messages dated day 5, day 5 and day 6, with day 6
 * as today, give [separator "5 …", m1, m2, separator "Сегодня", m3]. If the input is not grouped
 * by date, the same date can get more than one separator.
 */
private fun buildEntries(
    messages: List<Message>,
    today: LocalDate,
    yesterday: LocalDate,
    tz: TimeZone
): List<ChatListEntry> {
    // Month names indexed from zero, so monthNumber 1..12 maps to indices 0..11.
    val months = listOf(
        "января", "февраля", "марта", "апреля", "мая", "июня",
        "июля", "августа", "сентября", "октября", "ноября", "декабря"
    )
    // The extra 8 slots make room for a few separators. The list still grows if there are more
    // days than that.
    val result = ArrayList<ChatListEntry>(messages.size + 8)
    var lastDate: LocalDate? = null
    for (msg in messages) {
        // The date is taken in the supplied time zone, so day boundaries follow the device zone
        // rather than UTC.
        val msgDate = msg.createdAt.toLocalDateTime(tz).date
        if (msgDate != lastDate) {
            lastDate = msgDate
            // Today and yesterday are checked first. Any other date is labelled as day of month
            // plus month name; for example, monthNumber 3 picks index 2.
            val label = when (msgDate) {
                today -> "Сегодня"
                yesterday -> "Вчера"
                else -> "${msgDate.dayOfMonth} ${months[msgDate.monthNumber - 1]}"
            }
            result.add(ChatListEntry.DaySeparator(msgDate, label))
        }
        result.add(ChatListEntry.MessageEntry(msg))
    }
    return result
}

/**
 * Список сообщений канала с разделителями дат, pull-to-refresh и кнопкой прокрутки к последнему.
 */
@Composable
fun ChatMessageList(
    channelId: String,
    messages: List<Message>,
    isRefreshing: Boolean,
    hasMore: Boolean,
    unreadCount: Int,
    isAtBottom: Boolean,
    currentMatchIndex: Int,
    matchedMessageIds: List<String>,
    matchedMessageIdSet: Set<String> = emptySet(),
    highlightedReplyMessageId: String?,
    bubbleStyle: BubbleStyle,
    currentUserId: String?,
    isAdminOrModerator: Boolean,
    currentUserRole: UserRole?,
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
    onHighlightReply: (String) -> Unit,
    uploadProgressMap: Map<String, Float> = emptyMap(),
    mediaMetadataSummaryMap: Map<String, String> = emptyMap(),
    onReportClick: ((String) -> Unit)? = null,
    onBlockUserClick: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Font scale and theme colours are read once here and passed to every row instead of being
    // read by each item.
    val fontScale = LocalUIScalePreference.current.value.factor
    val colors = CalmSpeechTheme.colors
    val coroutineScope = rememberCoroutineScope()

    // The system time zone is captured on the first composition and reused afterwards.
    val tz = remember { TimeZone.currentSystemDefault() }
    // today is computed when first remembered. Nothing here reads observable state, so it keeps
    // that value while this composition lives.
    val today by remember { derivedStateOf { Clock.System.todayIn(tz) } }
    // Keyed on today, so yesterday is derived again whenever today changes.
    val yesterday by remember(today) { derivedStateOf { today.minus(DatePeriod(days = 1)) } }
    // yesterday is not a key here because it depends only on today, which already is one.
    val entries = remember(messages, today) {
        buildEntries(messages, today, yesterday, tz)
    }
    // Maps each message id to its position in entries, separators included, so a row can find the
    // list index of another message, such as a reply target. If an id appears twice, its last
    // position wins.
    val messageIndexInEntries = remember(entries) {
        HashMap<String, Int>(entries.size).apply {
            entries.forEachIndexed { index, entry ->
                if (entry is ChatListEntry.MessageEntry) {
                    put(entry.message.id, index)
                }
            }
        }
    }

    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        val pullRefresh = rememberPullToRefreshState()
        val refreshScrollModifier = Modifier
            .fillMaxSize()
        // The lambda is remembered against hasMore and onLoadMore, so PullToRefreshBox gets the
        // same instance until one of them changes. When hasMore is false, a pull does nothing, and
        // the indicator follows isRefreshing alone.
        val onPullToRefresh = remember(hasMore, onLoadMore) {
            {
                if (hasMore) {
                    onLoadMore()
                }
            }
        }
        // The refresh indicator is driven by the caller's isRefreshing, not by the pull gesture
        // itself.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = onPullToRefresh,
            modifier = refreshScrollModifier,
            state = pullRefresh
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp)
                    .testTag("chat_message_list"),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Stable keys from chatEntryKey keep rows attached to the same entries when older
                // pages are added above. contentType lets separators and messages reuse
                // compositions only with items of their own kind.
                items(
                    count = entries.size,
                    key = { index -> chatEntryKey(entries[index]) },
                    contentType = { index ->
                        when (entries[index]) {
                            is ChatListEntry.DaySeparator -> "day"
                            is ChatListEntry.MessageEntry -> "msg"
                        }
                    }
                ) { index ->
                    ChatMessageListItem(
                        entries = entries,
                        index = index,
                        currentMatchIndex = currentMatchIndex,
                        matchedMessageIds = matchedMessageIds,
                        matchedMessageIdSet = matchedMessageIdSet,
                        highlightedReplyMessageId = highlightedReplyMessageId,
                        uploadProgressMap = uploadProgressMap,
                        mediaMetadataSummaryMap = mediaMetadataSummaryMap,
                        currentUserRole = currentUserRole,
                        isAdminOrModerator = isAdminOrModerator,
                        onReplyClick = onReplyClick,
                        onForwardClick = onForwardClick,
                        messageIndexInEntries = messageIndexInEntries,
                        onHighlightReply = onHighlightReply,
                        onReactClick = onReactClick,
                        onUnreactClick = onUnreactClick,
                        onEditClick = onEditClick,
                        onDeleteClick = onDeleteClick,
                        onPinClick = onPinClick,
                        onUnpinClick = onUnpinClick,
                        onReadByClick = onReadByClick,
                        onOpenFullscreenVideo = onOpenFullscreenVideo,
                        onReportClick = onReportClick,
                        onBlockUserClick = onBlockUserClick,
                        bubbleStyle = bubbleStyle,
                        onTagClick = onTagClick,
                        fontScale = fontScale,
                        colors = colors,
                        channelId = channelId,
                        onRetrySendMessage = onRetrySendMessage,
                        coroutineScope = coroutineScope,
                        listState = listState
                    )
                }
                // The trailing spacer is added only when there are messages, so an empty channel
                // shows no items at all.
                if (messages.isNotEmpty()) {
                    item(
                        key = "bottom_spacer",
                        contentType = "spacer",
                        content = {
                        Spacer(Modifier.height(4.dp))
                    })
                }
            }
        }

        // The button appears once the caller reports that the list is not at the bottom, and it
        // scales and fades in and out.
        AnimatedVisibility(
            visible = !isAtBottom,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 12.dp),
            enter = scaleIn() + fadeIn(),
            exit = scaleOut() + fadeOut()
        ) {
            // Shows the unread count and delegates the actual scrolling to onScrollToBottom.
            ChatRoomScrollFAB(
                unreadCount = unreadCount,
                onClick = onScrollToBottom
            )
        }
    }
}
