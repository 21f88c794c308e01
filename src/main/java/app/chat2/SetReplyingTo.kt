/*
 * Wraps one whole Message as a ChatEvent, compared by value like any data class.
 */
package app.chat2

import com.midedor.shared.domain.model.Message

data class SetReplyingTo(val message: Message) : ChatEvent
