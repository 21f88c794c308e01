/*
 * Fetches one channel through the repository's chat API and returns it as a Result, first queuing
 * the user id and the channel's canSendText flag in the outbox.
 */
package app.auth2

import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.domain.model.Channel

class ChannelTextSender(
    private val repositoryOwner: ChatRepositoryImpl,
    private val channelId: String,
) {
    suspend fun send(): Result<Channel> = runCatching {
        val channel = repositoryOwner.chatApi.getChannel(channelId).toDomain()
        val userId = repositoryOwner.loadUserId()

        // With no user id the outbox step is skipped, but the fetched channel is still returned as
        // a success.
        if (userId != null) {
            repositoryOwner.outbox.enqueue(
                channelId = channelId,
                request = userId,
                data = channel.canSendText,
            )
        }

        channel
    }
}
