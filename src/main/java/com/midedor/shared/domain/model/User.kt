package com.midedor.shared.domain.model

import kotlinx.datetime.Instant

/**
 * Only id and name are required; the rest default like the wire UserDto does.
 */
data class User(
    val id: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val statusText: String? = null,
    val role: UserRole = UserRole.USER,
    val verificationStatus: VerificationStatus = VerificationStatus.PENDING,
    val canDmAdmin: Boolean = false,
    val canDmAnna: Boolean = false,
    val screenshotsAllowed: Boolean = false,
    val feedAccess: Boolean = true,
    val createdAt: Instant? = null,
    val specialCategoryConsentAt: Instant? = null,
)
