package com.midedor.shared.chat.send

import app.messaging.MediaUploadCollector
import com.midedor.shared.db.Jobs
import com.midedor.shared.jobs.Job
import com.midedor.shared.jobs.MessageSendJob
import com.midedor.shared.jobs.runner.JobRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlin.coroutines.CoroutineContext

/**
 * Concrete [JobRepositoryPort] backed by [JobRepository].
 *
 * The [queryContext] is forwarded to `observeAllByType`; it defaults to
 * [Dispatchers.Default].
 */
class JobRepositoryAdapter(
    private val jobRepository: JobRepository,
    private val queryContext: CoroutineContext = Dispatchers.Default,
) : JobRepositoryPort {

    private companion object {
        const val MESSAGE_SEND_TYPE = "message_send"
    }

    override fun enqueue(job: Job): Long = jobRepository.enqueue(job)

    override fun cancel(idempotencyKey: String) = jobRepository.deleteQueued(idempotencyKey)

    // Media messages are watched too: a media upload refused for good or out of attempts reads Failed.
    override fun subscribe(channelId: String): Flow<DeliveryStatus> = merge(flow {
        // Tracks the last emitted phase per clientNonce so we forward every status change for the channel.
        val lastEmittedPhase = mutableMapOf<String, String>() // clientNonce → phase
        // A fresh phase map is built for each collector, so every subscriber first receives the
        // current phase of each matching job. Entries are never removed while collecting.
        jobRepository
            .observeAllByType(MESSAGE_SEND_TYPE, queryContext)
            .collect { rows ->
                rows.forEach { row ->
                    val payload = jobRepository.deserializePayload(row) as? MessageSendJob
                        ?: return@forEach
                    if (payload.channelId != channelId) return@forEach
                    val status = row.toDeliveryStatus(payload)
                    val phase = phaseOf(status)
                    // Each query result re-lists every job, so only a phase change per clientNonce
                    // is forwarded. A changed error message within Failed is not re-emitted.
                    val prev = lastEmittedPhase[status.messageId]
                    if (prev != phase) {
                        lastEmittedPhase[status.messageId] = phase
                        emit(status)
                    }
                }
            }
    }, flow { MediaUploadCollector(jobRepository, channelId, queryContext).collect(this) })

    /**
     * Maps a [Jobs] row to a [DeliveryStatus] using [MessageSendJob] as the payload.
     */
    private fun Jobs.toDeliveryStatus(payload: MessageSendJob): DeliveryStatus {
        val messageId = payload.clientNonce // unique per draft — channelId is not unique across sends
        return when {
            completed_at != null ->
                DeliveryStatus.Sent(messageId, messageId)
            // Completion is checked first, so a finished job reads Sent even with attempts used
            // up. A job whose final attempt is still running reads Sending, not Failed.
            attempts >= max_attempts && started_at == null ->
                DeliveryStatus.Failed(messageId, RuntimeException(last_error ?: "retry exhausted"))
            started_at != null ->
                DeliveryStatus.Sending(messageId)
            else ->
                DeliveryStatus.Pending(messageId)
        }
    }

    private fun phaseOf(status: DeliveryStatus): String = when (status) {
        is DeliveryStatus.Pending -> "pending"
        is DeliveryStatus.Sending -> "sending"
        is DeliveryStatus.Sent    -> "sent"
        is DeliveryStatus.Failed  -> "failed"
    }
}
