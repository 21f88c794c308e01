package com.midedor.shared.chat.send

import kotlinx.coroutines.flow.Flow

/**
 * Persistence boundary for outgoing messages. Concrete impl backed by
 * the job repository wires enqueue + status observation.
 */
interface SendPipeline {
    /**
     * In SendPipelineImpl this is the draft's clientNonce, matching messageId in statuses.
     */
    suspend fun enqueue(draft: MessageDraft): String // returns messageId
    fun subscribe(channelId: String): Flow<DeliveryStatus>
}
