/*
 * Holds one post as an immutable value, so equality compares every field and edits go through
 * copy().
 */
package com.midedor.shared.domain.model

import kotlinx.datetime.Instant

/**
 * Only id, body, authorName and publishedAt must be passed; every other field defaults to null, an
 * empty list, false or zero.
 */
data class Post(
    val id: String,
    val title: String? = null,
    val body: String,
    val authorId: String? = null,
    val authorName: String,
    val authorAvatarUrl: String? = null,
    val mediaUrls: List<String> = emptyList(),
    val pinned: Boolean = false,
    val isMethodologyBlock: Boolean = false,
    val likesCount: Int = 0,
    val commentsCount: Int = 0,
    val isLiked: Boolean = false,
    val publishedAt: Instant,
    val tags: List<String> = emptyList(),
)
