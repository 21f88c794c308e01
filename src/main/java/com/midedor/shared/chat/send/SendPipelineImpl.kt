package com.midedor.shared.chat.send

import com.midedor.shared.jobs.MessageSendJob
import kotlinx.coroutines.flow.Flow

/**
 * Concrete [SendPipeline] backed by [JobRepositoryPort].
 *
 * [enqueue] persists a [MessageSendJob] and returns the clientNonce as messageId.
 * [subscribe] delegates to [JobRepositoryPort.subscribe], [cancel] to [JobRepositoryPort.cancel].
 */
class SendPipelineImpl(
    private val jobRepository: JobRepositoryPort,
) : SendPipeline {

    override suspend fun enqueue(draft: MessageDraft): String {
        // Only text drafts are supported here.
        check(draft.media == null) {
            "SendPipelineImpl: media enqueue not yet wired — use legacy MediaSendController."
        }
        // Using the nonce as idempotency key means a retry with the same draft maps to the same job key.
        // The repository's Long id is discarded.
        jobRepository.enqueue(
            MessageSendJob(
                channelId = draft.channelId,
                content = draft.content,
                replyToId = draft.replyTo,
                optimisticMessageId = draft.clientNonce,
                clientNonce = draft.clientNonce,
                idempotencyKey = draft.clientNonce,
            ),
        )
        // The adapter keys statuses by clientNonce, so this value matches messageId in subscribe's
        // output.
        return draft.clientNonce
    }

    override fun cancel(key: String) = jobRepository.cancel(key)

    override fun subscribe(channelId: String): Flow<DeliveryStatus> =
        jobRepository.subscribe(channelId)
}
