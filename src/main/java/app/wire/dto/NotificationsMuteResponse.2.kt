package app.wire.dto

import kotlinx.serialization.Serializable

/**
 * An absent field decodes as null; the time stays an unparsed string.
 */
@Serializable
data class NotificationsMuteResponse(
    val notificationsMutedUntil: String? = null,
)
