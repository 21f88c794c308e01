/*
 * Describes a post in serialized form, with defaults so that absent optional fields decode as
 * null, empty lists, false or zero. Derived getters below read the nested author and like flag.
 */
package com.midedor.shared.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class PostDto(
    val id: String,
    val title: String? = null,
    val body: String,
    val authorId: String? = null,
    val author: PostAuthorDto? = null,
    val mediaUrls: List<String> = emptyList(),
    val pinned: Boolean = false,
    val isMethodologyBlock: Boolean = false,
    val likesCount: Int = 0,
    val commentsCount: Int = 0,
    val isLikedByCurrentUser: Boolean = false,
    val publishedAt: String? = null,
    val createdAt: String? = null,
    val tags: List<String> = emptyList(),
) {
    /**
     * Gives "Unknown" when no author is nested. Getters like this have no backing field, so they
     * are not serialized.
     */
    val authorName: String get() = author?.name ?: "Unknown"
    val authorAvatarUrl: String? get() = author?.avatarUrl
    val isLiked: Boolean get() = isLikedByCurrentUser
}
