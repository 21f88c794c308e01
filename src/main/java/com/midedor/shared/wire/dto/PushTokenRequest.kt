/*
 * Serializable payload with a push token and platform; device fields are optional and default to
 * null.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(
    val token: String,
    val platform: String,
    val deviceId: String? = null,
    val deviceName: String? = null,
)
