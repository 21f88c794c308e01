package com.midedor.shared.chat.store

/**
 * Уведомление сервера о том, что конкретный диалог прочитан.
 */
fun interface ChannelReadNotifier {
    /**
     * Takes the dialog id; as a fun interface it can be a lambda.
     */
    fun notify(channelId: String)
}
