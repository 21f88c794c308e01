/*
 * Carries only a message id, without any channel id, as a ChatEvent.
 */
package app.chat2

data class UnpinMessage(val messageId: String) : ChatEvent
