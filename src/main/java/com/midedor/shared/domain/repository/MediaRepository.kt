/*
 * Declares uploads of raw bytes under a filename. Image, video and voice share one signature, each
 * returning a MediaUploadResponse inside a Result.
 */
package com.midedor.shared.domain.repository

import com.midedor.shared.domain.model.MediaUploadResponse

interface MediaRepository {
    suspend fun uploadImage(bytes: ByteArray, filename: String): Result<MediaUploadResponse>
    suspend fun uploadVideo(bytes: ByteArray, filename: String): Result<MediaUploadResponse>
    suspend fun uploadVoice(bytes: ByteArray, filename: String): Result<MediaUploadResponse>
}
