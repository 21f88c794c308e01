/*
 * Serializable payload carrying a file's name, content type, total byte count and kind string.
 */
package app.api

import kotlinx.serialization.Serializable

@Serializable data class ChunkedInitRequest(
    val filename: String,
    val contentType: String,
    val totalBytes: Long,
    val kind: String,
)
