package app.messaging

/**
 * Input for sending a message to a channel.
 */
data class MessageDraft(
    /** Target channel identifier. */
    val channelId: String,
    /** Client-generated nonce of the message. */
    val clientNonce: String,
    /** Message body. */
    val content: String,
    /** Optional attached media. */
    val media: MessageDraftMedia? = null,
    /** Optional reply target. */
    val replyTo: String? = null,
)
