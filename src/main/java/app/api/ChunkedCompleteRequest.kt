/*
 * Serializable payload pairing an upload id and key with its part references.
 */
package app.api

import kotlinx.serialization.Serializable

@Serializable
data class ChunkedCompleteRequest(val uploadId: String, val key: String, val parts: List<ChunkedPartRef>)
