package com.midedor.app.ui.chat.components

import androidx.compose.foundation.lazy.LazyListState

/**
 * isAtBottom is passed in as a value, not computed from listState here.
 */
class ChatScrollState(
    val listState: LazyListState,
    val isAtBottom: Boolean,
    val highlightedReplyMessageId: String?,
    val setHighlightedReplyMessageId: (String?) -> Unit,
)
