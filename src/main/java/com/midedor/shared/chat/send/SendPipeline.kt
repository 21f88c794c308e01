package com.midedor.shared.chat.send

import kotlinx.coroutines.flow.Flow

/**
 * Persistence boundary for outgoing messages. Concrete impl backed by
 * the job repository wires enqueue, cancel + status observation.
 */
interface SendPipeline {
    /**
     * In SendPipelineImpl this is the draft's clientNonce, matching messageId in statuses.
     */
    suspend fun enqueue(draft: MessageDraft): String // returns messageId
    /**
     * Drops the queued send keyed by [key] (a draft's clientNonce, or the optimistic id other sends
     * are keyed by) unless it has already started.
     */
    fun cancel(key: String)
    fun subscribe(channelId: String): Flow<DeliveryStatus>
}
