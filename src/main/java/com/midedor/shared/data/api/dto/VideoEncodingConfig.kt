/*
 * Serializable pair of video encoding settings, one for Android and one for iOS.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class VideoEncodingConfig(
    val android: AndroidVideoEncodingConfig,
    val ios: IosVideoEncodingConfig
)
