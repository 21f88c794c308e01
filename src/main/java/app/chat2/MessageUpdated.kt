/*
 * Event carrying a single changed Message as a whole object.
 */
package app.chat2

import com.midedor.shared.domain.model.Message

data class MessageUpdated(val message: Message) : ChatEvent
