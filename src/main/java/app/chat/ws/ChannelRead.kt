/*
 * Chat event giving the last message a user read in a channel.
 */
package app.chat.ws

data class ChannelRead(val channelId: String, val userId: String, val lastReadMessageId: String) : ChatEvent()
