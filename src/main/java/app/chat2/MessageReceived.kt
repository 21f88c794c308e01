/*
 * Event carrying one arrived message with an optional optimistic id.
 */
package app.chat2

import com.midedor.shared.domain.model.Message

data class MessageReceived(val message: Message, val optimisticId: String? = null) : ChatEvent
