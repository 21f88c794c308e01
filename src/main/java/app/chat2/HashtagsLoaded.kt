package app.chat2

/**
 * Список хештегов загружен
 */
data class HashtagsLoaded(val tags: List<Any?>) : ChatAction
