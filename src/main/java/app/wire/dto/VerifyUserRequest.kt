/*
 * Holds one status string, serialized through @Serializable as a single-element structure.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class VerifyUserRequest(val status: String)
