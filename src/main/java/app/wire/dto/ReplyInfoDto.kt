/*
 * Summary of a replied-to message: id and sender name are required, while preview, type and media
 * URL default to null.
 */
package app.wire.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.shared.wire.dto.ReplyInfoDto")
data class ReplyInfoDto(
    val messageId: String,
    val senderName: String,
    val contentPreview: String? = null,
    val type: String? = null,
    val mediaUrl: String? = null,
)
