/*
 * Immutable record of one queued job with a binary payload, retry counters and Long timestamps.
 * Equality and hashCode compare payload by array reference, not by its bytes.
 */
package app.cache.queries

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
    val idempotency_key: kotlin.String?,
)
