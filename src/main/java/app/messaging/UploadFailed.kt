/*
 * Upload status for a message whose send failed, keeping the failure cause beside its id.
 */
package app.messaging

data class UploadFailed(
    val cause: Throwable,
    override val messageId: String
) : UploadStatus {
    override fun hashCode(): Int = messageId.hashCode() * 31 + cause.hashCode()

    override fun toString(): String = "Failed(messageId=$messageId, cause=$cause)"
}
