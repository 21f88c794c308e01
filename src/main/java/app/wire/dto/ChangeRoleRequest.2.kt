package app.wire.dto

import kotlinx.serialization.Serializable

/**
 * Role is a plain string, so decoding checks no particular value.
 */
@Serializable
data class ChangeRoleRequest(
    val role: String,
)
