/*
 * Serializable registration input; email and phone are optional and default to null.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val name: String,
    val email: String? = null,
    val phone: String? = null
)
