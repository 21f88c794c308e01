/*
 * Models the minimum-supported-version payload, with version info for each platform and optional
 * upload settings.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

/**
 * When the payload omits videoEncoding or chunkedUpload, they decode as null and false.
 */
@Serializable
data class MinSupportedVersionResponse(
    val ios: PlatformVersionInfo,
    val android: PlatformVersionInfo,
    val videoEncoding: VideoEncodingConfig? = null,
    val chunkedUpload: Boolean = false,
)
