/*
 * Serializable ban request body; if the JSON omits reason, the preset default text is used.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class BanUserRequest(
    val reason: String = "Нарушение правил",
)
