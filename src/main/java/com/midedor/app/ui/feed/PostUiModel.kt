/*
 * Holds the display data for one feed post, where counts default to zero and author avatar, title,
 * media and read time may be null.
 */
package com.midedor.app.ui.feed

data class PostUiModel(
    val id: String,
    val authorName: String,
    val authorAvatarUrl: String? = null,
    val isDoctor: Boolean = false,
    val title: String? = null,
    val body: String,
    val mediaUrl: String? = null,
    val likesCount: Int = 0,
    val commentsCount: Int = 0,
    val isLiked: Boolean = false,
    val timeAgo: String,
    val readTime: String? = null
)
