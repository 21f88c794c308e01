package app.chat2

/**
 * Сообщить о начале набора текста в канале
 */
data class StartTyping2(val channelId: String) : ChatCommand
