/*
 * Describes one queued upload of a local media file to a channel, with its metadata and the
 * optimistic message it fills. By default it runs at normal priority, needs network, allows ten
 * attempts and uses the optimistic message ID as its idempotency key.
 */
package com.midedor.shared.jobs

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name is written as "media_upload", so renaming the class leaves stored jobs
 * decodable.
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
    val waveform: List<Float>? = null,
    val clientNonce: String,
    override val priority: JobPriority = JobPriority.NORMAL,
    override val constraints: Set<JobConstraint> = setOf(JobConstraint.RequireNetwork),
    override val maxAttempts: Int = 10,
    override val idempotencyKey: String? = optimisticMessageId,
) : Job
