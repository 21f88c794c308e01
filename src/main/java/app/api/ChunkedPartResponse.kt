/*
 * Serializable payload wrapping a single etag string as its only field.
 */
package app.api

import kotlinx.serialization.Serializable

@Serializable data class ChunkedPartResponse(val etag: String)
