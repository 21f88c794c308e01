package app.chat2

/**
 * Список каналов для пересылки загружен
 */
data class ForwardChannelsLoaded(val channels: List<Any?>) : ChatAction
