/*
 * Checks a message against its type, then sends it through the chat repository with text content
 * trimmed.
 */
package com.midedor.shared.domain.usecase.chat

import com.midedor.shared.domain.model.MessageType
import com.midedor.shared.domain.repository.ChatRepository

class SendMessageUseCase(private val chatRepository: ChatRepository) {
    suspend operator fun invoke(
        channelId: String,
        content: String? = null,
        type: MessageType = MessageType.TEXT,
        mediaUrl: String? = null,
        replyToId: String? = null
    ): Result<Unit> {
        // TEXT needs non-blank content, and any other type needs a non-blank mediaUrl instead,
        // with content optional.
        if (type == MessageType.TEXT && content.isNullOrBlank()) {
            return Result.failure(IllegalArgumentException("Text message cannot be empty"))
        }
        if (type != MessageType.TEXT && mediaUrl.isNullOrBlank()) {
            return Result.failure(IllegalArgumentException("Media URL is required for non-text messages"))
        }

        // For example, "  hi " is sent as "hi"; mediaUrl and replyToId pass unchanged.
        return chatRepository.sendMessage(channelId, content?.trim(), type, mediaUrl, replyToId)
    }
}
