package app.wire.dto

import kotlinx.serialization.Serializable

/**
 * An omitted reason decodes to this fixed default text, so a ban request always carries a reason.
 */
@Serializable
data class BanUserRequest(
    val reason: String = "Нарушение правил",
)
