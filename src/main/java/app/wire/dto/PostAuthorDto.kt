/*
 * Serializable author summary: id and name are required, while avatarUrl and role may be left out.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostAuthorDto(
    val id: String,
    val name: String,
    val avatarUrl: String? = null,
    val role: String? = null
)
