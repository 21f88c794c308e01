package app.model

/**
 * Chat room - path contains channelId and optional target messageId.
 *
 * @param channelId The ID of the channel to open
 * @param messageId Optional ID of the target message
 */
data class ChatRoom(
    val channelId: String,
    val messageId: String?
) : NavKey()
