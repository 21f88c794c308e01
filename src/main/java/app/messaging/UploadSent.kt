/*
 * Upload status for a message whose send job completed, carrying a serverId.
 */
package app.messaging

data class UploadSent(
    override val messageId: String,
    val serverId: String
) : UploadStatus {
    override fun toString(): String = "Sent(messageId=$messageId, serverId=$serverId)"
}
