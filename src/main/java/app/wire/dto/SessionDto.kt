/*
 * Serializable session record; deviceInfo, ipAddress and isCurrent have defaults, so decoding
 * tolerates their absence.
 */
package app.wire.dto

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
