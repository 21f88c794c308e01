package app.chat2

/**
 * Ошибка загрузки сообщений
 */
data class LoadFailed(val error: String) : ChatAction
