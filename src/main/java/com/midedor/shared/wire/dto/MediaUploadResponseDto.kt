/*
 * Serializable upload result where url is required and the other three fields decode to null when
 * absent.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class MediaUploadResponseDto(
    val url: String,
    val thumbnailUrl: String? = null,
    val transcodeId: String? = null,
    val mediaStatus: String? = null,
)
