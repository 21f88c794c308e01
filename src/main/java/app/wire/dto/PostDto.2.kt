package app.wire.dto

import kotlinx.serialization.Serializable

/**
 * Only id and body lack defaults, so any other missing key decodes to its default instead of
 * failing.
 */
@Serializable
data class PostDto(
    val id: String,
    val title: String? = null,
    val body: String,
    val authorId: String? = null,
    val author: PostAuthor? = null,
    val mediaUrls: List<String> = emptyList(),
    val pinned: Boolean = false,
    val isMethodologyBlock: Boolean = false,
    val likesCount: Int = 0,
    val commentsCount: Int = 0,
    val isLikedByCurrentUser: Boolean = false,
    val publishedAt: String? = null,
    val createdAt: String? = null,
    val tags: List<String> = emptyList(),
)
