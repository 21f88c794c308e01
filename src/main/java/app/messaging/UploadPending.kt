/*
 * Upload status for a message whose send job has neither started nor completed.
 */
package app.messaging

data class UploadPending(override val messageId: String) : UploadStatus {
    override fun toString(): String = "Pending(messageId=$messageId)"
}
