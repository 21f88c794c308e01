/*
 * Wraps the media API's upload calls, converting each response to its domain model and returning
 * any thrown failure as a failed Result instead of letting it propagate.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.domain.model.MediaUploadResponse
import com.midedor.shared.domain.repository.MediaRepository

class MediaRepositoryImpl(
    private val mediaApi: MediaApi,
) : MediaRepository {

    /**
     * Image, voice and video uploads differ only in which API call they make; the conversion and
     * error wrapping are the same.
     */
    override suspend fun uploadImage(bytes: ByteArray, filename: String): Result<MediaUploadResponse> =
        runCatching { mediaApi.uploadImage(bytes, filename).toDomain() }

    override suspend fun uploadVoice(bytes: ByteArray, filename: String): Result<MediaUploadResponse> =
        runCatching { mediaApi.uploadVoice(bytes, filename).toDomain() }

    override suspend fun uploadVideo(bytes: ByteArray, filename: String): Result<MediaUploadResponse> =
        runCatching { mediaApi.uploadVideo(bytes, filename).toDomain() }
}
