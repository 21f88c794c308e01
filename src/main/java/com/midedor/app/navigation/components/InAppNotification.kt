package com.midedor.app.navigation.components

/**
 * Banner shown over the app for a message that arrived in a channel other than the open one.
 */
data class InAppNotification(
    val channelId: String,
    val senderName: String,
    val messagePreview: String,
)
