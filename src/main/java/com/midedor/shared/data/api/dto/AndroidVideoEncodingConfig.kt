package com.midedor.shared.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Server-chosen client-side video compression for Android uploads.
 */
@Serializable
data class AndroidVideoEncodingConfig(
    val clientCompressEnabled: Boolean,
    val bitrateMbps: Int,
    val maxDimensionPx: Int,
)
