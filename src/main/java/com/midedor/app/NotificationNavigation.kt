/*
 * Destinations a notification can open: a post, a chat channel optionally at one message, or the
 * feed.
 */
package com.midedor.app

sealed class NotificationNavigation {

    data class PostDetail(val postId: String) : NotificationNavigation()

    data class ChatRoom(
        val channelId: String,
        val messageId: String? = null
    ) : NotificationNavigation()

    data object Feed : NotificationNavigation()
}
