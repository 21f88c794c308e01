package app.api

import com.midedor.shared.data.api.ApiClient
import com.midedor.shared.data.api.MediaSource
import com.midedor.shared.data.api.dto.MinSupportedVersionResponse
import com.midedor.shared.wire.dto.MediaUploadResponseDto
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
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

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
    internal val chunkedUploader by lazy { ChunkedUploader(apiClient) }

    suspend fun fetchChunkedUploadSupport(): Boolean {
        // Lock-free fast path. The check repeats inside the lock so callers that waited reuse the
        // stored result.
        chunkedUploadSupported?.let { return it }
        mutex.withLock {
            chunkedUploadSupported?.let { return it }
            val supported = try {
                val v: MinSupportedVersionResponse = apiClient.httpClient.get("/_meta/min-supported-version").body()
                val chunked = v.chunkedUpload
                // Fires only on a fresh fetch that reports support, never for cached or fallback
                // results.
                if (chunked) { onChunkedUploadCallback?.invoke(true) }
                chunked
            } catch (e: CancellationException) {
                throw e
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
            val response: ResignResponse = apiClient.httpClient.post("/api/v1/media/resign") {
                contentType(ContentType.Application.Json); setBody(ResignRequest(url ?: return null))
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
    ): MediaUploadResponseDto = apiClient.httpClient.submitFormWithBinaryData(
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
     * [kind] is set and the server supports chunked uploads; everything else is sent as multipart.
     */
    suspend fun uploadFile(
        source: MediaSource,
        url: String,
        mimeType: String,
        kind: String?,
        onProgress: ((Long) -> Unit)?,
    ): MediaUploadResponseDto {
        val size = source.sizeBytes
        // Chunked path: only with a kind, for files of at least 2 MB, when the server supports it.
        if (kind != null && size >= 2L * 1024 * 1024 && fetchChunkedUploadSupport()) {
            // The part progress (0..1) is reported as bytes sent, as the multipart path reports it.
            return chunkedUploader.uploadChunked(source, source.name, mimeType, kind, onProgress?.let { p -> { f: Float -> p((f * size).toLong()) } })
        }

        // Multipart upload; a negative size means the length is unknown.
        val expectedSize = size.takeIf { it >= 0 }
        return apiClient.httpClient.submitFormWithBinaryData(
            url = url,
            formData = formData {
                // The file is streamed through a channel from the provider rather than read into
                // memory.
                append("file", ChannelProvider(expectedSize) { source.openChannel() }, Headers.build {
                    append(HttpHeaders.ContentType, mimeType)
                    append(HttpHeaders.ContentDisposition, "filename=\"${source.name}\"")
                })
            }

        ) {
            onProgress?.let { onUpload { sent, _ -> it(sent) } }
        }.body()
    }
}
