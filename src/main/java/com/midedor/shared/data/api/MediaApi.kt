/*
 * Uploads media files as multipart form data, with one endpoint per kind: image, voice, video,
 * document and avatar. Each public method only picks the path and delegates. MediaSource overloads
 * go through uploadStreaming, which reads the file while the request is being sent. The deprecated
 * ByteArray overloads go through uploadBytes, with a MIME type taken from MimeResolver. Both paths
 * attach the file under the form field "file" with Content-Type and filename headers, can report
 * upload progress as a fraction from 0 to 1, and decode the reply into MediaUploadResponseDto.
 */
package com.midedor.shared.data.api

import com.midedor.shared.wire.dto.MediaUploadResponseDto
import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import kotlin.ReplaceWith

/**
 * Holds no state besides the shared client, and every call builds its own form body.
 */
class MediaApi(private val apiClient: ApiClient) {

    /**
     * Streaming upload — data flows from disk into the network socket.
     * Use this for large files (video, document) to avoid OOM on mobile.
     */
    suspend fun uploadImage(source: MediaSource, contentType: String, onProgress: ((Float) -> Unit)? = null): MediaUploadResponseDto =
        uploadStreaming("/api/v1/media/upload", source, contentType, onProgress)

    /**
     * The voice, video, document and avatar streaming variants differ from uploadImage only in the
     * endpoint path, and the caller always supplies the content type.
     */
    suspend fun uploadVoice(source: MediaSource, contentType: String, onProgress: ((Float) -> Unit)? = null): MediaUploadResponseDto =
        uploadStreaming("/api/v1/media/upload/voice", source, contentType, onProgress)

    suspend fun uploadVideo(source: MediaSource, contentType: String, onProgress: ((Float) -> Unit)? = null): MediaUploadResponseDto =
        uploadStreaming("/api/v1/media/upload/video", source, contentType, onProgress)

    suspend fun uploadDocument(source: MediaSource, contentType: String, onProgress: ((Float) -> Unit)? = null): MediaUploadResponseDto =
        uploadStreaming("/api/v1/media/upload/document", source, contentType, onProgress)

    suspend fun uploadAvatar(source: MediaSource, contentType: String, onProgress: ((Float) -> Unit)? = null): MediaUploadResponseDto =
        uploadStreaming("/api/v1/media/upload/avatar", source, contentType, onProgress)

    /**
     * Legacy byte-array overload — loads the whole file into memory.
     */
    @Deprecated(
        message = "Use MediaSource — streams from disk without loading the whole file into RAM. " +
            "Large videos (13+ min) cause OOM with this overload.",
        replaceWith = ReplaceWith(
            "uploadImage(MediaSource(/* filePath */), MimeResolver.forImage(filename), onProgress)",
            "com.midedor.shared.data.api.MediaSource",
            "com.midedor.shared.data.api.MimeResolver",
        ),
    )
    /**
     * The byte-array overloads work out the content type from the filename's extension through
     * MimeResolver and send that filename as the multipart filename.
     */
    suspend fun uploadImage(bytes: ByteArray, filename: String, onProgress: ((Float) -> Unit)? = null): MediaUploadResponseDto =
        uploadBytes("/api/v1/media/upload", bytes, filename, MimeResolver.forImage(filename), onProgress)

    @Deprecated(
        message = "Use MediaSource — streams from disk without loading the whole file into RAM.",
        replaceWith = ReplaceWith(
            "uploadVoice(MediaSource(/* filePath */), MimeResolver.forVoice(filename), onProgress)",
            "com.midedor.shared.data.api.MediaSource",
            "com.midedor.shared.data.api.MimeResolver",
        ),
    )
    suspend fun uploadVoice(bytes: ByteArray, filename: String, onProgress: ((Float) -> Unit)? = null): MediaUploadResponseDto =
        uploadBytes("/api/v1/media/upload/voice", bytes, filename, MimeResolver.forVoice(filename), onProgress)

    @Deprecated(
        message = "Use MediaSource — streams from disk without loading the whole file into RAM. " +
            "Large videos (13+ min) cause OOM with this overload.",
        replaceWith = ReplaceWith(
            "uploadVideo(MediaSource(/* filePath */), MimeResolver.forVideo(filename), onProgress)",
            "com.midedor.shared.data.api.MediaSource",
            "com.midedor.shared.data.api.MimeResolver",
        ),
    )
    suspend fun uploadVideo(bytes: ByteArray, filename: String, onProgress: ((Float) -> Unit)? = null): MediaUploadResponseDto =
        uploadBytes("/api/v1/media/upload/video", bytes, filename, MimeResolver.forVideo(filename), onProgress)

    @Deprecated(
        message = "Use MediaSource — streams from disk without loading the whole file into RAM.",
        replaceWith = ReplaceWith(
            "uploadDocument(MediaSource(/* filePath */), MimeResolver.forDocument(filename), onProgress)",
            "com.midedor.shared.data.api.MediaSource",
            "com.midedor.shared.data.api.MimeResolver",
        ),
    )
    /**
     * Unlike the other byte-array overloads, this one lets the caller override the content type,
     * which defaults to MimeResolver.forDocument(filename).
     */
    suspend fun uploadDocument(bytes: ByteArray, filename: String, contentType: String = MimeResolver.forDocument(filename), onProgress: ((Float) -> Unit)? = null): MediaUploadResponseDto =
        uploadBytes("/api/v1/media/upload/document", bytes, filename, contentType, onProgress)

    @Deprecated(
        message = "Use MediaSource — streams from disk without loading the whole file into RAM.",
        replaceWith = ReplaceWith(
            "uploadAvatar(MediaSource(/* filePath */), MimeResolver.forImage(filename), onProgress)",
            "com.midedor.shared.data.api.MediaSource",
            "com.midedor.shared.data.api.MimeResolver",
        ),
    )
    suspend fun uploadAvatar(bytes: ByteArray, filename: String, onProgress: ((Float) -> Unit)? = null): MediaUploadResponseDto =
        uploadBytes("/api/v1/media/upload/avatar", bytes, filename, MimeResolver.forImage(filename), onProgress)

    // ── Private implementations ─────────────────────────────────────────────

    /**
     * Streaming implementation — the body is a [ChannelProvider]: Ktor calls
     * [MediaSource.openChannel] at send time, so the bytes flow directly from the
     * file to the socket instead of being held in a ByteArray.
     */
    private suspend fun uploadStreaming(
        path: String,
        source: MediaSource,
        contentType: String,
        onProgress: ((Float) -> Unit)?
    ): MediaUploadResponseDto {
        // Tell Ktor the exact byte count so it can write Content-Length. When sizeBytes
        // is unknown (negative) we pass null and Ktor falls back to chunked transfer.
        val streamLen: Long? = source.sizeBytes.takeIf { it >= 0L }

        // The ChannelProvider lambda is deferred, so the file is opened only when Ktor writes the
        // body; if the file is missing, FileInputStream throws at that point, not while the form
        // is built.
        val multipart = formData {
            append("file", ChannelProvider(streamLen) { source.openChannel() }, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                // Only the file's base name goes into the header, never its directory path.
                append(HttpHeaders.ContentDisposition, "filename=\"${source.name}\"")
            })
        }
        // submitFormWithBinaryData sends a POST whose body is the multipart form built above, and
        // the typed body() call decodes the reply.
        return apiClient.httpClient.submitFormWithBinaryData(path, multipart) {
            if (onProgress != null) {
                // The upload listener is installed only when a callback is given, so calls without
                // one do no progress work.
                onUpload { bytesSentTotal, contentLength ->
                    // Use the request's contentLength when known; fall back to streamLen.
                    // If neither is known, skip rather than divide by a non-positive total.
                    val total = contentLength?.takeIf { it > 0L } ?: (streamLen ?: return@onUpload)
                    // Example: 2_500_000 bytes sent of a 10_000_000 total reports 0.25. When the
                    // fallback streamLen is used, the multipart body is larger than the file
                    // alone, so bytesSentTotal can pass the total; coerceIn then caps the fraction
                    // at 1.
                    onProgress((bytesSentTotal.toFloat() / total.toFloat()).coerceIn(0f, 1f))
                }
            }
        }.body()
    }

    /**
     * Uses the same multipart layout as uploadStreaming, but the part body is the in-memory array,
     * so its size is known before sending.
     */
    private suspend fun uploadBytes(path: String, bytes: ByteArray, filename: String, contentType: String, onProgress: ((Float) -> Unit)?): MediaUploadResponseDto {
        val multipart = formData {
            append("file", bytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
        return apiClient.httpClient.submitFormWithBinaryData(path, multipart) {
            if (onProgress != null) {
                onUpload { bytesSentTotal, contentLength ->
                    val total = contentLength?.takeIf { it > 0L } ?: bytes.size.toLong()
                    onProgress((bytesSentTotal.toFloat() / total.toFloat()).coerceIn(0f, 1f))
                }
            }
        }.body()
    }
}
