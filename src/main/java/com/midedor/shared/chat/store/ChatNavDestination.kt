package com.midedor.shared.chat.store

/**
 * Цели одноразовых переходов из чата, которые платформа разбирает в свою навигацию.
 */
sealed interface ChatNavDestination {
    /**
     * Points to one message in a channel; both ids are required.
     */
    data class Message(val channelId: String, val messageId: String) : ChatNavDestination

    /** Назад/закрыть — платформа выполняет обратный переход своего нав-слоя. */
    object Back : ChatNavDestination
}
