package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Video encoding configuration for iOS; [preset] names the encoding preset to use.
 */
@Serializable
data class IosVideoEncodingConfig(
    val preset: String,
)
