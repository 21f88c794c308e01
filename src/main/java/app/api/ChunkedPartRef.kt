/*
 * Serializable pair tying an integer part number to its etag string.
 */
package app.api

import kotlinx.serialization.Serializable

@Serializable data class ChunkedPartRef(
    val partNumber: Int,
    val etag: String,
)
