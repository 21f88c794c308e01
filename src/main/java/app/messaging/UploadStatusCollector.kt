/*
 * Turns each list of send jobs into per-message upload statuses and passes a status downstream
 * only when that message's state changes. Jobs are skipped if they don't decode to MessageSendJob
 * or if their channelId differs from userId. The state map comes from the caller, so deduplication
 * persists across emitted lists for as long as the caller keeps that map.
 */
package app.messaging

import app.cache.queries.Job2
import app.jobs.MessageSendJob
import kotlinx.coroutines.flow.FlowCollector

internal class UploadStatusCollector(
    private val repository: JobRepositoryContext,
    private val userId: String,
    private val statusByMessage: MutableMap<String, String>,
    private val downstream: FlowCollector<UploadStatus>
) : FlowCollector<List<Job2>> {
    override suspend fun emit(value: List<Job2>) {
        collectStatuses(value)
    }

    private suspend fun collectStatuses(values: List<Job2>) {
        for (job in values) {
            val payload = repository.jobRepository.decode(job) as? MessageSendJob ?: continue

            if (payload.channelId != userId) {
                continue
            }
            val messageId = payload.messageId
            // Completion takes precedence over every other state. A job counts as failed only when
            // its attempts reach maxAttempts and it is not started. For example, attempts 3 of 3
            // with startedAt null is Failed, while the same counts with startedAt set is Sending.
            val status: UploadStatus = if (job.completedAt != null) {
                UploadSent(messageId, messageId)
            } else {
                val startedAt = job.startedAt
                if (job.attempts >= job.maxAttempts && startedAt == null) {
                    UploadFailed(RuntimeException(job.lastError ?: "retry exhausted"), messageId)
                } else if (startedAt != null) {
                    UploadSending(messageId)
                } else {
                    UploadPending(messageId)
                }
            }

            val normalizedState = when (status) {
                is UploadPending -> "pending"
                is UploadSending -> "sending"
                is UploadSent -> "sent"
                is UploadFailed -> "failed"
            }

            val previousState = statusByMessage[status.messageId]

            // A message seen as pending in two lists is emitted once; a later change from pending
            // to sending emits again.
            if (previousState == normalizedState) {
                continue
            }

            statusByMessage[status.messageId] = normalizedState
            downstream.emit(status)
        }
    }
}
