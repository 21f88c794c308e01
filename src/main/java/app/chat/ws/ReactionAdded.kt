/*
 * Chat event recording one emoji reaction added by a user to a message.
 */
package app.chat.ws

data class ReactionAdded(val messageId: String, val emoji: String, val userId: String) : ChatEvent()
