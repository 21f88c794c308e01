package app.chat2

/**
 * Отметить сообщения прочитанными до lastMessageId
 */
data class MarkRead(val lastMessageId: String) : ChatAction
