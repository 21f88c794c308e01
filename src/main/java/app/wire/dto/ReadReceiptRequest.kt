/*
 * Serializable payload holding one field, the id of the last message read.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class ReadReceiptRequest(
    val lastReadMessageId: String,
)
