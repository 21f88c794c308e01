/*
 * Chat event carrying the id of a message deleted from a channel.
 */
package app.chat.ws

data class DeletedMessage(val messageId: String, val channelId: String) : ChatEvent()
