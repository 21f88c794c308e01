package app.messaging

import com.midedor.shared.chat.send.DeliveryStatus
import com.midedor.shared.db.Jobs
import com.midedor.shared.jobs.MediaUploadJob
import com.midedor.shared.jobs.runner.JobRepository
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches queued media uploads for one channel and emits [DeliveryStatus.Failed] once for each
 * message whose upload was refused for good or has used up its attempts without completing.
 */
class MediaUploadCollector(
    private val repository: JobRepository,
    private val channelId: String,
    private val queryContext: CoroutineContext,
) {
    suspend fun collect(downstream: FlowCollector<DeliveryStatus>) {
        // The map is local to each collect call, so a new collection can report the same failure
        // again.
        val statusByMessage = LinkedHashMap<String, String>()
        val jobs = repository.observeAllByType("media_upload", queryContext)

        jobs.collect { values: List<Jobs> ->
            for (job in values) {
                val payload = repository.deserializePayload(job) as? MediaUploadJob ?: continue

                if (payload.channelId != channelId) {
                    continue
                }

                // A job refused for good is completed with its error kept (JobRunner); a success
                // clears the error.
                val refused = job.completed_at != null && job.last_error != null
                // Otherwise only jobs neither completed nor started can count as failed.
                if (!refused && (job.completed_at != null || job.started_at != null)) {
                    continue
                }
                // For example, attempts 2 of maxAttempts 3 is skipped.
                if (!refused && job.attempts < job.max_attempts) {
                    continue
                }
                val messageId = payload.optimisticMessageId
                // Emits at most one failure per message within this collection.
                if (statusByMessage[messageId] != "failed") {
                    statusByMessage[messageId] = "failed"
                    val cause = RuntimeException(job.last_error ?: "media upload failed")
                    downstream.emit(DeliveryStatus.Failed(messageId, cause))
                }
            }
        }
    }
}
