/*
 * Serializable mute reply; an absent or null notificationsMutedUntil decodes as null.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class NotificationsMuteResponse(
    val notificationsMutedUntil: String? = null,
)
