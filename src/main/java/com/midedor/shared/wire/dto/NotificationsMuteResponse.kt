/*
 * Serializable wrapper for notificationsMutedUntil, a string that is null when omitted.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsMuteResponse(
    val notificationsMutedUntil: String? = null,
)
