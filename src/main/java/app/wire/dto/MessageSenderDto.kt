/*
 * Serializable sender with required id and name; absent avatarUrl and role decode as null.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageSenderDto(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val role: String? = null,
)
