/*
 * Chat event giving a user's presence status as a plain string.
 */
package app.chat.ws

data class PresenceUpdate(val userId: String, val status: String) : ChatEvent()
