/*
 * Serializable payload pairing an upload ID and key with an integer part size.
 */
package app.api

import kotlinx.serialization.Serializable

@Serializable data class ChunkedInitResponse(
    val uploadId: String,
    val key: String,
    val partSize: Int,
)
