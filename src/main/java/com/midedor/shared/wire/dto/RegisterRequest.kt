/*
 * Registration payload holding a required name, with email and phone defaulting to null when
 * omitted.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val name: String,
    val email: String? = null,
    val phone: String? = null,
)
