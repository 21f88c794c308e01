/*
 * Holds message text and a nullable reply id; a null replyToId must be passed explicitly, since it
 * has no default.
 */
package app.chat2

data class SendTextMessage(val text: String, val replyToId: String?) : ChatEvent
