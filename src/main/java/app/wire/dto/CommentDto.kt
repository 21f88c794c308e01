/*
 * Serializable comment on a post; only id, text and createdAt are required, the rest default.
 */
package app.wire.dto

import kotlinx.serialization.Serializable

@Serializable
data class CommentDto(
    val id: String,
    val postId: String? = null,
    val userId: String? = null,
    val user: PostAuthor? = null,
    val text: String,
    val createdAt: String,
    val isMine: Boolean = false,
)
