/*
 * Uploads local voice, video, image and document files through MediaApi and wraps each call in
 * runCatching, so any exception from building the source, resolving the MIME type or uploading
 * comes back as a failed Result. Each method builds a MediaSource from the file's absolute path,
 * passes the progress callback through unchanged and keeps only the returned URL.
 */
package com.midedor.app.media

import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.data.api.MediaSource
import com.midedor.shared.data.api.MimeResolver
import java.io.File

/**
 * Thin wrapper over [MediaApi] that returns a uniform [UploadResult] so the caller
 * does not have to know about DTO shapes.
 */
class MediaUploader(private val mediaApi: MediaApi) {

    data class UploadResult(
        val url: String,
        val durationMs: Long? = null,
    )

    suspend fun uploadVoice(
        file: File,
        onProgress: ((Float) -> Unit)? = null,
    ): Result<UploadResult> = runCatching {
        val source: MediaSource = MediaSource(file.absolutePath)
        /**
         * MimeResolver receives only the file name, not the file's contents.
         */
        val mime = MimeResolver.forVoice(file.name)
        val dto = mediaApi.uploadVoice(source, mime, onProgress)
        return@runCatching UploadResult(dto.url)
    }

    suspend fun uploadVideo(
        file: File,
        onProgress: ((Float) -> Unit)? = null,
    ): Result<UploadResult> = runCatching {
        val source = MediaSource(file.absolutePath)
        val mime = MimeResolver.forVideo(file.name)
        val dto = mediaApi.uploadVideo(source, mime, onProgress)
        return@runCatching UploadResult(dto.url)
    }

    suspend fun uploadImage(
        file: File,
        onProgress: ((Float) -> Unit)? = null,
    ): Result<UploadResult> = runCatching {
        val source = MediaSource(file.absolutePath)
        val mime = MimeResolver.forImage(file.name)
        val dto = mediaApi.uploadImage(source, mime, onProgress)
        return@runCatching UploadResult(dto.url)
    }

    /**
     * Unlike the other uploads, the content type comes from the caller rather than MimeResolver,
     * falling back to application/octet-stream.
     */
    suspend fun uploadDocument(
        file: File,
        contentType: String = "application/octet-stream",
        onProgress: ((Float) -> Unit)? = null,
    ): Result<UploadResult> = runCatching {
        val source = MediaSource(file.absolutePath)
        val dto = mediaApi.uploadDocument(source, contentType, onProgress)
        return@runCatching UploadResult(dto.url)
    }
}
