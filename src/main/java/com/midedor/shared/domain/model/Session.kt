/*
 * Holds one session's id and its creation and expiry instants; device info and IP address may be
 * null, and isCurrent defaults to false.
 */
package com.midedor.shared.domain.model

import kotlinx.datetime.Instant

data class Session(
    val id: String,
    val deviceInfo: DeviceInfo? = null,
    val ipAddress: String? = null,
    val createdAt: Instant,
    val expiresAt: Instant,
    val isCurrent: Boolean = false,
)
