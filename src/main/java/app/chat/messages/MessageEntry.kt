/*
 * Wraps one Message as an entry in the message list's entry type.
 */
package app.chat.messages

import com.midedor.shared.domain.model.Message

data class MessageEntry(val message: Message) : MessageListEntry()
