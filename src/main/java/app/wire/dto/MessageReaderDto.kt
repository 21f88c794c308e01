/*
 * A message reader on the wire: a required userId and an optional user summary that defaults to
 * null.
 */
package app.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.shared.wire.dto.MessageReaderDto")
data class MessageReaderDto(
    val userId: String,
    val user: UserSummaryDto? = null,
)
