/*
 * Wraps the feed, post, comment, pin and reaction endpoints as suspend calls on the shared
 * apiClient.client, each with its own request timeout, from 8 seconds for pinned posts up to 60
 * for posting a comment. The fetch calls and createComment decode the response with body() into
 * their DTO type, while pinPost, addReaction and removeReaction return nothing and do not look at
 * the response.
 */
package app.api

import app.wire.dto.AddCommentRequest
import app.wire.dto.CommentDto
import app.wire.dto.PostDto
import app.wire.dto.ReactionRequest
import com.midedor.shared.data.api.dto.PaginatedResponseDto
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class PostsApi(
    val apiClient: ApiClient,
) {
    /**
     * Optional parameters are sent only when present: cursor and tag when non-null, and lite only
     * when true. For example, fetchFeed(null, 20, "news", false) requests
     * /api/v1/feed?limit=20&tag=news.
     */
    suspend fun fetchFeed(
        cursor: String?,
        limit: Int,
        tag: String?,
        lite: Boolean,
    ): PaginatedResponseDto<PostDto> =
        apiClient.client.get("/api/v1/feed") {
            timeout {
                requestTimeoutMillis = 15_000L
            }
            if (cursor != null) parameter("cursor", cursor)
            parameter("limit", limit)
            if (tag != null) parameter("tag", tag)
            if (lite) parameter("lite", true)
        }.body()

    suspend fun fetchPinnedPosts(): List<PostDto> =
        apiClient.client.get("/api/v1/feed/pinned") {
            timeout {
                requestTimeoutMillis = 8_000L
            }
        }.body()

    suspend fun fetchPost(postId: String): PostDto =
        apiClient.client.get("/api/v1/posts/$postId") {
            timeout {
                requestTimeoutMillis = 10_000L
            }
        }.body()

    /**
     * Sends no paging parameters, so the result is whatever page the server returns by default.
     */
    suspend fun fetchComments(postId: String): PaginatedResponseDto<CommentDto> =
        apiClient.client.get("/api/v1/posts/$postId/comments") {
            timeout {
                requestTimeoutMillis = 20_000L
            }
        }.body()

    suspend fun createComment(postId: String, text: String): CommentDto =
        apiClient.client.post("/api/v1/posts/$postId/comments") {
            timeout {
                requestTimeoutMillis = 60_000L
            }
            setBody(AddCommentRequest(text))
        }.body()

    suspend fun pinPost(postId: String) {
        apiClient.client.post("/api/v1/posts/$postId/pin") {
            timeout {
                requestTimeoutMillis = 30_000L
            }
        }
    }

    /**
     * The reaction is always the same emoji. removeReaction sends a DELETE to the same path with
     * no body, so it names no reaction.
     */
    suspend fun addReaction(postId: String) {
        apiClient.client.post("/api/v1/posts/$postId/reactions") {
            timeout {
                requestTimeoutMillis = 30_000L
            }
            setBody(ReactionRequest("❤️"))
        }
    }

    suspend fun removeReaction(postId: String) {
        apiClient.client.delete("/api/v1/posts/$postId/reactions") {
            timeout {
                requestTimeoutMillis = 30_000L
            }
        }
    }
}
