/*
 * Holds three version strings that kotlinx.serialization can encode and decode as one object.
 */
package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PlatformVersionInfo(
    val min: String,
    val recommended: String,
    val blockBelow: String
)
