/*
 * Upload status for a message whose send job has started but not completed.
 */
package app.messaging

data class UploadSending(override val messageId: String) : UploadStatus {
    override fun toString(): String = "Sending(messageId=$messageId)"
}
