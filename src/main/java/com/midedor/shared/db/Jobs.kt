/*
 * Holds one job record as an immutable value; the nullable fields are the last error, the start
 * and completion times, and the idempotency key.
 */
package com.midedor.shared.db

data class Jobs(
    val id: kotlin.Long,
    val type: kotlin.String,
    val payload: kotlin.ByteArray,
    val priority: kotlin.Long,
    val constraints_mask: kotlin.Long,
    val attempts: kotlin.Long,
    val max_attempts: kotlin.Long,
    val next_retry_at: kotlin.Long,
    val last_error: kotlin.String?,
    val created_at: kotlin.Long,
    val started_at: kotlin.Long?,
    val completed_at: kotlin.Long?,
    val idempotency_key: kotlin.String?
)
