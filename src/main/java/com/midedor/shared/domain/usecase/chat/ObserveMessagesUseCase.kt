package com.midedor.shared.domain.usecase.chat

import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.repository.ChatRepository
import kotlinx.coroutines.flow.Flow

class ObserveMessagesUseCase(private val chatRepository: ChatRepository) {
    /**
     * Live list of the channel's cached messages; emits again on every cache change.
     */
    operator fun invoke(channelId: String): Flow<List<Message>> =
        chatRepository.observeMessages(channelId)
}
