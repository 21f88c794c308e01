package app.chat2

/**
 * Подтвердить пересылку выбранному каналу
 */
data class ConfirmForward(val targetChannelId: String) : ChatAction
