package app.chat2

/**
 * Открепить сообщение
 */
data class UnpinMessage2(val channelId: String, val messageId: String) : ChatCommand
