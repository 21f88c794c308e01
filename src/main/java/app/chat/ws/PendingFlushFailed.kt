/*
 * Chat event with a reason string; the message id may be null.
 */
package app.chat.ws

data class PendingFlushFailed(
    val messageId: String?,
    val reason: String,
) : ChatEvent()
