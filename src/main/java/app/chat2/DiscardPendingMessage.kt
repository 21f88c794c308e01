package app.chat2

/**
 * Отбросить неподтверждённое сообщение: его сохранённую копию и задачу отправки в очереди
 */
data class DiscardPendingMessage(val messageId: String, val clientNonce: String?) : ChatEffect
