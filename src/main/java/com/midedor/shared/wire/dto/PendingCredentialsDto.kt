/*
 * Serializable single flag hasPendingPassword, which decodes as false when omitted.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PendingCredentialsDto(
    val hasPendingPassword: Boolean = false,
)
