package app.chat2

/**
 * Загрузить сообщения
 */
data class LoadMessages2(val channelId: String, val aroundMessageId: String?) : ChatAction
