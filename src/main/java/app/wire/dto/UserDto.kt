/*
 * Serializable user record whose wire key "id" is read into userId, and whose optional or
 * defaulted fields take their declared values when a key is absent.
 */
package app.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name lack defaults, so decoding fails without them.
 */
@Serializable
data class UserDto(
    @SerialName("id") val userId: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val statusText: String? = null,
    val role: String = "user",
    val verificationStatus: String = "pending",
    val canDmAdmin: Boolean = false,
    val canDmOwner: Boolean = false,
    val screenshotsAllowed: Boolean = false,
    val feedAccess: Boolean = true,
    val createdAt: String? = null,
    val specialCategoryConsentAt: String? = null,
)
