package app.api

import app.jobs2.JobUtils
import app.jobs2.UnreachableOriginException
import app.wire.dto.MediaUploadResponseDto
import com.midedor.shared.data.api.dto.MinSupportedVersionResponse
import io.ktor.client.call.body
import io.ktor.client.plugins.onUpload
import io.ktor.client.request.forms.ChannelProvider
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.util.cio.readChannel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import versioning.FileSource
import java.io.File

/**
 * Uploads media through the API client, handing large files to the chunked uploader
 * when the server reports chunked-upload support.
 */
internal class ChunkedUploadService(private val apiClient: ApiClient) {

    /**
     * The lock lets concurrent first callers share a single support request instead of each
     * fetching.
     */
    private val mutex = Mutex()
    /** Cached result of the server's chunked-upload support check. */
    var chunkedUploadSupported: Boolean? = null

    // Fallback used when the support check fails, and callback fired when the server reports support
    var chunkedUploadSupplier: (() -> Boolean?)? = null
    var onChunkedUploadCallback: ((Boolean) -> Unit)? = null
    private val chunkedUploader by lazy { ChunkedMediaUploader(apiClient) }

    suspend fun fetchChunkedUploadSupport(): Boolean {
        // Lock-free fast path. The check repeats inside the lock so callers that waited reuse the
        // stored result.
        chunkedUploadSupported?.let { return it }
        mutex.withLock {
            chunkedUploadSupported?.let { return it }
            val supported = try {
                val v: MinSupportedVersionResponse = apiClient.tokenClient.get("/_meta/min-supported-version").body()
                val chunked = v.chunkedUpload
                // Fires only on a fresh fetch that reports support, never for cached or fallback
                // results.
                if (chunked) { onChunkedUploadCallback?.invoke(true) }
                chunked
            } catch (_: Exception) {
                // With no supplier, or a supplier returning null, chunked upload counts as
                // unsupported.
                chunkedUploadSupplier?.invoke() ?: false
            }
            // Fallback results are cached too, so a failed check is not retried on this instance.
            chunkedUploadSupported = supported
            return supported
        }
    }

    internal suspend fun resignMedia(url: String?): String? {
        return try {
            val response: ResignResponse = apiClient.tokenClient.post("/api/v1/media/resign") {
                contentType(ContentType.Application.Json); setBody(ResignRequest(url))
            }.body()
            // A blank URL yields null, as does any failure.
            response.url.takeIf { !it.isBlank() }
        } catch (_: Exception) {
            null
        }
    }

    suspend fun uploadMedia(
        url: String,
        bytes: ByteArray,
        mimeType: String,
        fileName: String,
        onProgress: ((Long) -> Unit)?,
    ): MediaUploadResponseDto = apiClient.tokenClient.submitFormWithBinaryData(
        url = url,
        formData = formData {
            append("file", bytes, Headers.build {
                append(HttpHeaders.ContentType, mimeType)
                append(HttpHeaders.ContentDisposition, "filename=\"$fileName\"")
            })
        }

    ) {
        // Progress reports cumulative bytes sent. The total is ignored.
        onProgress?.let { onUpload { sent, _ -> it(sent) } }
    }.body()

    /**
     * Uploads [source] to [url]. Files of at least 2 MB go through the chunked uploader when
     * [screenId] is set and the server supports chunked uploads; everything else is sent as multipart.
     */
    @Throws(UnreachableOriginException::class)
    suspend fun uploadFile(
        source: FileSource,
        url: String,
        mimeType: String,
        screenId: String?,
        onProgress: ((Long) -> Unit)?,
    ): MediaUploadResponseDto {
        // Checked before sizing or any request, so nothing is sent while JobUtils.enabled is
        // false.
        if (!JobUtils.enabled) {
            throw UnreachableOriginException("Origin unreachable (both ports proven dead) — upload held until connectivity recovers")
        }
        val size = source.sizeBytes()
        // Chunked path: only with a screen id, for files of at least 2 MB, when the server supports it.
        if (screenId != null && size >= 2L * 1024 * 1024 && fetchChunkedUploadSupport()) {
            // The cast requires source.file to be a File.
            return chunkedUploader.uploadChunked(source, (source.file as File).name, mimeType, screenId, onProgress)
        }

        // Multipart upload; a negative size means the length is unknown.
        val expectedSize = size.takeIf { it >= 0 }
        return apiClient.tokenClient.submitFormWithBinaryData(
            url = url,
            formData = formData {
                val file = source.file as File
                // The file is streamed through a channel from the provider rather than read into
                // memory.
                append("file", ChannelProvider(expectedSize) { file.readChannel() }, Headers.build {
                    append(HttpHeaders.ContentType, mimeType)
                    append(HttpHeaders.ContentDisposition, "filename=\"${file.name}\"")
                })
            }

        ) {
            onProgress?.let { onUpload { sent, _ -> it(sent) } }
        }.body()
    }
}
