/*
 * Serializable session record whose timestamps stay plain strings; fields with defaults may be
 * absent when decoding.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class SessionDto(
    val id: String,
    val deviceInfo: DeviceInfoDto? = null,
    val ipAddress: String? = null,
    val createdAt: String,
    val expiresAt: String,
    val isCurrent: Boolean = false,
)
