package com.midedor.shared.chat.send

import com.midedor.shared.jobs.Job
import kotlinx.coroutines.flow.Flow

/**
 * Narrow port over the job repository used by [SendPipelineImpl] to enqueue and cancel
 * jobs and subscribe to delivery status changes. Decoupling behind an interface
 * lets [SendPipelineImpl] be tested with a fake.
 */
interface JobRepositoryPort {
    /** Enqueues [job] and returns the id the repository reports for it. */
    fun enqueue(job: Job): Long

    /** Drops the job queued under [idempotencyKey] unless it has already started. */
    fun cancel(idempotencyKey: String)

    /**
     * Returns a flow of [DeliveryStatus] changes for jobs of the given [channelId].
     */
    fun subscribe(channelId: String): Flow<DeliveryStatus>
}
