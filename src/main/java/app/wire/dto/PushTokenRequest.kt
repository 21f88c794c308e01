package app.wire.dto

import kotlinx.serialization.Required
import kotlinx.serialization.Serializable

/**
 * Only token lacks a default, so decoding fails when it is absent.
 */
@Serializable
data class PushTokenRequest(
    val token: String,
    // Always sent and expected on the wire, even though it defaults locally.
    @Required
    val platform: String = "android",
    val deviceId: String? = null,
    val deviceName: String? = null,
)
