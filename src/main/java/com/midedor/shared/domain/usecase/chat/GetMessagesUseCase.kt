/*
 * Forwards a paged message query to the chat repository unchanged, with no checks on channelId.
 */
package com.midedor.shared.domain.usecase.chat

import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.repository.ChatRepository

class GetMessagesUseCase(private val chatRepository: ChatRepository) {
    /**
     * cursor, hashtag and aroundMessageId default to null and pass through as given, leaving any
     * meaning of null to the repository.
     */
    suspend operator fun invoke(
        channelId: String, 
        cursor: String? = null,
        hashtag: String? = null,
        aroundMessageId: String? = null
    ): Result<PaginatedResponse<Message>> {
        return chatRepository.getMessages(channelId, cursor, hashtag, aroundMessageId)
    }
}
