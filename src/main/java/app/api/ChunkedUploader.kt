package app.api

import com.midedor.shared.data.api.ApiClient
import com.midedor.shared.data.api.MediaSource
import com.midedor.shared.wire.dto.MediaUploadResponseDto
import io.ktor.client.call.body
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.utils.io.discard
import io.ktor.utils.io.readFully
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/**
 * Chunked upload path for large media. Splits the [MediaSource] into parts, uploads each
 * part with retry, then completes the upload.
 */
internal class ChunkedUploader(internal val apiClient: ApiClient) {
    /**
     * Uploads a single chunk part and returns the ETag from the part response.
     */
    suspend fun uploadPart(
        uploadId: String,
        key: String,
        part: ChunkPart,
        source: MediaSource,
    ): String {
        // Skip to the part's offset and read exactly the part's bytes.
        val channel = source.openChannel()
        // Each attempt reopens the file, so a retry rereads the part from its offset.
        val bytes = ByteArray(part.size)
        try {
            if (part.offset > 0) channel.discard(part.offset)
            channel.readFully(bytes, 0, part.size)
        } finally {
            channel.cancel(null)
        }
        val response = apiClient.httpClient.put("/api/v1/media/upload/chunked/part") {
            parameter("uploadId", uploadId)
            parameter("key", key)
            parameter("partNumber", part.partNumber)
            header(HttpHeaders.ContentType, ContentType.Application.OctetStream.toString())
            header(HttpHeaders.ContentLength, part.size.toString())
            setBody(bytes)
        }.body<ChunkedPartResponse>()
        return response.etag
    }

    /**
     * Up to 6 attempts per part with exponential backoff between them (1 s, 2 s, 4 s, 8 s, 8 s).
     * Cancellation and 401/403 responses are rethrown at once.
     * @throws Exception if all retries fail (caller should abort the whole chunked upload)
     */
    suspend fun uploadPartWithRetry(
        uploadId: String,
        key: String,
        part: ChunkPart,
        source: MediaSource,
    ): String {
        var lastException: Exception? = null
        repeat(6) { attempt ->
            try {
                return uploadPart(uploadId, key, part, source)
            } catch (e: Exception) {
                // Cancellation is rethrown so the coroutine stops instead of counting it as a
                // failed attempt.
                if (e is CancellationException) throw e
                if (e is ClientRequestException &&
                    (e.response.status == HttpStatusCode.Unauthorized || e.response.status == HttpStatusCode.Forbidden)
                ) throw e
                lastException = e
                if (attempt < 5) {
                    // The delay is 1000 ms shifted left by the attempt index, capped at 8000 ms.
                    // Attempts 0–4 wait 1, 2, 4, 8 and 8 s, and no wait follows the sixth attempt
                    // (index 5).
                    delay(minOf(1000L shl attempt, 8000L)) // 1s, 2s, 4s, 8s cap
                }
            }
        }
        // This is reached only after six failures, each of which sets lastException, so the
        // fallback message is a guard.
        throw lastException ?: Exception("All 6 retries failed for part ${part.partNumber}")
    }

    internal suspend fun uploadChunked(
        source: MediaSource,
        filename: String,
        contentType: String,
        kind: String,
        onProgress: ((Float) -> Unit)?,
    ): MediaUploadResponseDto {
        val totalBytes = source.sizeBytes
        // The check runs before init, so an empty source never starts an upload on the server.
        require(totalBytes > 0) { "MediaSource.sizeBytes must be > 0 for chunked upload (got $totalBytes)" }

        // 1. Init
        val init = apiClient.httpClient.post("/api/v1/media/upload/chunked/init") {
            contentType(ContentType.Application.Json)
            setBody(ChunkedInitRequest(filename = filename, contentType = contentType, totalBytes = totalBytes, kind = kind))
        }.body<ChunkedInitResponse>()

        // 2. Compute chunks
        require(totalBytes >= 1) { "totalBytes must be >= 1, got $totalBytes" }
        val partSize = init.partSize
        require(partSize >= 1) { "partSize must be >= 1, got $partSize" }
        val chunks = ArrayList<ChunkPart>()
        var partNumber = 1
        var offset = 0L
        while (offset < totalBytes) {
            // Each size is at most partSize, so it fits in an Int. For example, totalBytes 25 and
            // partSize 10 give (offset 0, size 10, part 1), (10, 10, 2) and (20, 5, 3).
            val size = minOf(totalBytes - offset, partSize.toLong()).toInt()
            chunks.add(ChunkPart(offset, size, partNumber))
            offset += size.toLong()
            partNumber++
        }
        // 3. Upload each part with retry.
        val parts = mutableListOf<ChunkedPartRef>()
        val uploadId = init.uploadId
        val key = init.key
        for (chunk in chunks) {
            val etag = uploadPartWithRetry(uploadId, key, chunk, source)
            // Parts are uploaded one at a time, so this list stays in ascending partNumber order.
            parts += ChunkedPartRef(partNumber = chunk.partNumber, etag = etag)
            // Progress is capped at 0.99 so that 1.0 is reported only after complete succeeds.
            // With 3 parts it reports 0.33, then 0.67, then 0.99 instead of 1.0.
            onProgress?.invoke((chunk.partNumber.toFloat() / chunks.size).coerceIn(0f, 0.99f))
        }
        // 4. Complete
        val response = apiClient.httpClient.post("/api/v1/media/upload/chunked/complete") {
            contentType(ContentType.Application.Json)
            setBody(ChunkedCompleteRequest(uploadId = uploadId, key = key, parts = parts))
        }.body<ChunkedCompleteResponse>()
        onProgress?.invoke(1f)
        return MediaUploadResponseDto(
            url = response.url,
            thumbnailUrl = response.thumbnailUrl,
            transcodeId = response.transcodeId,
            mediaStatus = response.mediaStatus,
        )
    }
}

/** One part of a chunked upload: [size] bytes from [offset], numbered from 1. */
internal class ChunkPart(val offset: Long, val size: Int, val partNumber: Int)
