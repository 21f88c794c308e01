/*
 * Fetches the channel list from the chat repository and returns its result without filtering or
 * checks.
 */
package com.midedor.shared.domain.usecase.chat

import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.repository.ChatRepository

class GetChannelsUseCase(private val chatRepository: ChatRepository) {
    suspend operator fun invoke(): Result<List<Channel>> {
        return chatRepository.getChannels()
    }
}
