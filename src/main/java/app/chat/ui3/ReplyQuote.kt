/*
 * Holds the author, text and optional typed media of a quoted message.
 */
package app.chat.ui3

data class ReplyQuote(
    val messageId: String?,
    val authorName: String,
    val text: String,
    val type: String?,
    val mediaUrl: String?
)
