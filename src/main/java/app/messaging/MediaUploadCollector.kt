package app.messaging

import app.cache.queries.Job2
import app.jobs.MediaUploadJob
import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches queued media uploads for one channel and emits [UploadFailed] once for each message
 * whose upload has used up its attempts without completing.
 */
class MediaUploadCollector(
    private val repository: JobRepositoryContext,
    private val userId: String
) {
    suspend fun collect(downstream: FlowCollector<UploadStatus>) {
        // The map is local to each collect call, so a new collection can report the same failure
        // again.
        val statusByMessage = LinkedHashMap<String, String>()
        val jobs = repository.jobRepository.observe("media_upload", repository.ownerKey)

        jobs.collect { values: List<Job2> ->
            for (job in values) {
                val payload = repository.jobRepository.decode(job) as? MediaUploadJob ?: continue

                if (payload.channelId != userId) {
                    continue
                }

                // Only jobs neither completed nor started can count as failed.
                if (job.completedAt != null || job.startedAt != null) {
                    continue
                }
                // For example, attempts 2 of maxAttempts 3 is skipped.
                if (job.attempts < job.maxAttempts) {
                    continue
                }
                val messageId = payload.optimisticMessageId
                // Emits at most one failure per message within this collection.
                if (statusByMessage[messageId] != "failed") {
                    statusByMessage[messageId] = "failed"
                    val cause = RuntimeException(job.lastError ?: "media upload failed")
                    val status = UploadFailed(cause, messageId)
                    downstream.emit(status)
                }
            }
        }
    }
}
