/*
 * Chat event naming, by id and channel, a message that was unpinned.
 */
package app.chat.ws

data class MessageUnpinned(val messageId: String, val channelId: String) : ChatEvent()
