package app.chat2

/**
 * Identifies the message by id alone, not by a Message object.
 */
data class PinMessage(val messageId: String) : ChatAction
