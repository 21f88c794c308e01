package app.chat2

/**
 * Догрузить сообщения канала, пришедшие после afterId
 */
data class SyncMessages(val channelId: String, val afterId: String) : ChatCommand
