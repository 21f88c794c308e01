/*
 * Holds a user's identity, contact details, role, verification state and permission flags as a
 * kotlinx.serialization data class.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input and take those values; id and name
 * have none, so decoding fails without them.
 */
@Serializable
public data class UserDto(
    public val id: String,
    public val name: String,
    public val email: String? = null,
    public val phone: String? = null,
    public val avatarUrl: String? = null,
    public val statusText: String? = null,
    public val role: String = "user",
    public val verificationStatus: String = "pending",
    public val canDmAdmin: Boolean = false,
    public val canDmAnna: Boolean = false,
    public val screenshotsAllowed: Boolean = false,
    public val feedAccess: Boolean = true,
    public val createdAt: String? = null,
    public val specialCategoryConsentAt: String? = null,
)
