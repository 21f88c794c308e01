package app.chat2

/**
 * Сообщить об окончании набора текста в канале
 */
data class StopTyping2(val channelId: String) : ChatCommand
