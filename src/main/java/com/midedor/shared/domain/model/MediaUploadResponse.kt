/*
 * Carries an uploaded media URL with optional thumbnail, transcode and status fields.
 */
package com.midedor.shared.domain.model

data class MediaUploadResponse(
    val url: String,
    val thumbnailUrl: String? = null,
    val transcodeId: String? = null,
    val mediaStatus: String? = null,
)
