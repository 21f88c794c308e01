/*
 * Event holding one page: messages, the next cursor, and the more-pages flag.
 */
package app.chat2

import com.midedor.shared.domain.model.Message

data class MessagesLoaded(
    val messages: List<Message>,
    val nextCursor: String?,
    val hasMore: Boolean,
) : ChatEvent
