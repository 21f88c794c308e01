package app.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Job serializável de upload de mídia.
 */
@Serializable
@SerialName("media_upload")
data class MediaUploadJob(
    val channelId: String,
    val localFilePath: String,
    val mimeType: String,
    val mediaType: String,
    val caption: String?,
    val durationMs: Long?,
    val videoFormat: String?,
    val replyToId: String?,
    val optimisticMessageId: String,
    val width: Int? = null,
    val height: Int? = null,
    val sizeBytes: Long? = null,
    val fileName: String? = null,
    /**
     * Nonce do cliente, passado explicitamente (não derivado de
     * optimisticMessageId).
     */
    val clientNonce: String,
    override val priority: Priority = Priority.NORMAL,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 10,
    override val idempotencyKey: String? = optimisticMessageId,
) : Job
