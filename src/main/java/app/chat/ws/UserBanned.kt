/*
 * Chat event for a ban; both channel id and reason may be null.
 */
package app.chat.ws

data class UserBanned(val channelId: String?, val reason: String?) : ChatEvent()
