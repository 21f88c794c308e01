/*
 * Login payload where password is required and email and phone are both optional.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String? = null,
    val phone: String? = null,
    val password: String,
    val deviceInfo: DeviceInfoDto? = null,
)
