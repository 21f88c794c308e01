package app.chat2

/**
 * Выбрать хештег для фильтрации сообщений
 */
data class FilterByHashtag(val tag: String?) : ChatAction
