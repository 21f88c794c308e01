/*
 * Request body for blocking a user, with an optional reason that defaults to null.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class BlockUserRequest(
    val reason: String? = null,
)
