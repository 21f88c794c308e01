package app.chat2

/**
 * Вкл/выкл тихий режим уведомлений
 */
data class ToggleMute(val channelId: String, val currentlyMuted: Boolean) : ChatCommand
