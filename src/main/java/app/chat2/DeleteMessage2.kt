package app.chat2

/**
 * Удалить сообщение
 */
data class DeleteMessage2(val messageId: String) : ChatAction
