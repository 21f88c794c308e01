package app.wire.dto

import kotlinx.serialization.Serializable

/**
 * Only id and name must be present when decoding; every other missing field takes its default
 * here.
 */
@Serializable
data class UserDto(
    val id: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val statusText: String? = null,
    val role: String = "user",
    val verificationStatus: String = "pending",
    val canDmAdmin: Boolean = false,
    val canDmHost: Boolean = false,
    val screenshotsAllowed: Boolean = false,
    val feedAccess: Boolean = true,
    val createdAt: String? = null,
    val specialCategoryConsentAt: String? = null,
)
