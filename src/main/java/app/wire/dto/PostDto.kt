/*
 * Serializable post record in which only id and body are required; every other field takes its
 * default when missing from the input.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

/**
 * authorId and the nested author are separate nullable fields, so either, both or neither may be
 * present.
 */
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
    val tags: List<String> = emptyList()
)
