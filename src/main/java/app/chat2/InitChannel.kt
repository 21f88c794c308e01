package app.chat2

/**
 * Инициализация чата — задаём каналу параметры текущего пользователя
 */
data class InitChannel(
    val channelId: String,
    val currentUserId: String?,
    val currentUserRole: String
) : ChatAction
