/*
 * Serializable result with a required url; the media fields default to null when absent.
 */
package app.api

import kotlinx.serialization.Serializable

@Serializable
data class ChunkedCompleteResponse(
    val url: String,
    val mediaUrl: String? = null,
    val mediaStatus: String? = null,
    val transcodeId: String? = null,
    val thumbnailUrl: String? = null,
)
