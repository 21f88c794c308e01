/*
 * Defines the two row kinds a chat list holds: a labelled date separator or one message.
 */
package com.midedor.app.ui.chat.components

import com.midedor.shared.domain.model.Message
import kotlinx.datetime.LocalDate

sealed class ChatListEntry {
    data class DaySeparator(val date: LocalDate, val label: String) : ChatListEntry()
    data class MessageEntry(val message: Message) : ChatListEntry()
}
