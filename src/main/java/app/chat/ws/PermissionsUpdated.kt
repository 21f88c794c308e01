/*
 * Chat event pairing a channel id with its new ChannelPermissionsDto.
 */
package app.chat.ws

data class PermissionsUpdated(val channelId: String, val permissions: ChannelPermissionsDto) : ChatEvent()
