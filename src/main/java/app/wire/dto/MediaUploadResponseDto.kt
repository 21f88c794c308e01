/*
 * Carries a media upload result in which url is required and the other three strings default to
 * null when missing.
 */
package app.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.shared.wire.dto.MediaUploadResponseDto")
data class MediaUploadResponseDto(
    val url: String,
    val thumbnailUrl: String? = null,
    val transcodeId: String? = null,
    val mediaStatus: String? = null,
)
