/*
 * Event identifying one deleted message solely by its message identifier.
 */
package app.chat2

data class MessageDeleted(val messageId: String) : ChatEvent
