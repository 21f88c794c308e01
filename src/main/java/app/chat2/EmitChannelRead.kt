package app.chat2

/**
 * Сообщить о прочтении канала
 */
data class EmitChannelRead(val channelId: String) : ChatEffect
