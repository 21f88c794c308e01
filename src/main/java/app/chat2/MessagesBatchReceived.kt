/*
 * Event delivering several messages together in one list.
 */
package app.chat2

import com.midedor.shared.domain.model.Message

data class MessagesBatchReceived(val messages: List<Message>) : ChatEvent
