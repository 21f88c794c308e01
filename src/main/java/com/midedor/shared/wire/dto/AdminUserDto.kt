/*
 * An admin's view of a user on the wire: id and name are required, role defaults to "user",
 * verificationStatus to "pending", and every other field to null.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.shared.wire.dto.AdminUserDto")
data class AdminUserDto(
    val id: String,
    val name: String,
    val email: String? = null,
    val phone: String? = null,
    val avatarUrl: String? = null,
    val role: String = "user",
    val verificationStatus: String = "pending",
    val createdAt: String? = null,
    val bannedAt: String? = null,
    val banReason: String? = null,
)
