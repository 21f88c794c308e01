package app.chat2

/**
 * Отметить сообщение как неотправленное
 */
data class MarkMessageFailed(val messageId: String) : ChatEffect
