package app.chat2

/**
 * Прокрутить к сообщению
 */
data class ScrollTo(val messageId: String) : ChatEffect
