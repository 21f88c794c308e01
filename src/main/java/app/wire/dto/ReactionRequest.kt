/*
 * Request body naming one reaction emoji; a payload that omits emoji decodes with the heart
 * default.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReactionRequest(
    val emoji: String = "❤️"
)
