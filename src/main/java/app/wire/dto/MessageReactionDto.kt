/*
 * Serializable emoji with its count, plus optional flag and user list.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageReactionDto(
    val emoji: String,
    val count: Int,
    val isReacted: Boolean = false,
    val users: List<String> = emptyList()
)
