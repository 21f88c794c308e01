/*
 * Same fields as ReactionAdded, reporting that a user's emoji reaction was removed.
 */
package app.chat.ws

data class ReactionRemoved(val messageId: String, val emoji: String, val userId: String) : ChatEvent()
