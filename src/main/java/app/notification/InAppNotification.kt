/*
 * Immutable value holding a channel id, sender name and message preview.
 */
package app.notification

data class InAppNotification(
    val channelId: String,
    val senderName: String,
    val messagePreview: String,
)
