/*
 * Wraps the server's feed, post, reaction and comment endpoints as suspend functions on the
 * HttpClient that ApiClient holds. Each call builds its request inside a builder block. The block
 * sets a relative path and sets the per-request and socket timeouts to SHORT_REQUEST_TIMEOUT_MS.
 * It adds query parameters or a request body object where needed. Then it either decodes the
 * response into the declared return type or ignores it. The class keeps no state of its own, and
 * paging depends on a cursor argument the caller supplies.
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.api.dto.PaginatedResponseDto
import com.midedor.shared.wire.dto.AddCommentRequest
import com.midedor.shared.wire.dto.CommentDto
import com.midedor.shared.wire.dto.PostDto
import com.midedor.shared.wire.dto.ReactionRequest
import io.ktor.client.call.body
import io.ktor.client.plugins.timeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url

class FeedApi(private val apiClient: ApiClient) {

    /**
     * Cursor and tag are added as query parameters only when they are non-null, so a first-page
     * request has no cursor. Limit is always sent, for example getFeed(tag = "x") sends
     * limit=20&tag=x.
     */
    suspend fun getFeed(cursor: String? = null, limit: Int = 20, tag: String? = null): PaginatedResponseDto<PostDto> =
        apiClient.httpClient.get {
            url("/api/v1/feed")
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            cursor?.let { parameter("cursor", it) }
            parameter("limit", limit)
            tag?.let { parameter("tag", it) }
        }.body()

    /**
     * Returns a plain list rather than a paginated wrapper, so no cursor is involved.
     */
    suspend fun getPinnedContent(): List<PostDto> =
        apiClient.httpClient.get {
            url("/api/v1/feed/pinned")
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }.body()

    suspend fun getPost(postId: String): PostDto =
        apiClient.httpClient.get {
            url("/api/v1/posts/$postId")
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }.body()

    /**
     * The emoji is wrapped in a ReactionRequest body and defaults to the heart when the caller
     * passes none.
     */
    suspend fun addReaction(postId: String, emoji: String = "❤️") {
        apiClient.httpClient.post {
            url("/api/v1/posts/$postId/reactions")
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            setBody(ReactionRequest(emoji))
        }
    }

    /**
     * No emoji is sent, so the DELETE addresses the post's reactions path as a whole rather than
     * one emoji.
     */
    suspend fun removeReaction(postId: String) {
        apiClient.httpClient.delete {
            url("/api/v1/posts/$postId/reactions")
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
    }

    /**
     * No limit parameter is sent, so the page size is whatever the server chooses. The cursor is
     * omitted when null.
     */
    suspend fun getComments(postId: String, cursor: String? = null): PaginatedResponseDto<CommentDto> =
        apiClient.httpClient.get {
            url("/api/v1/posts/$postId/comments")
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            cursor?.let { parameter("cursor", it) }
        }.body()

    /**
     * The response body is decoded as the newly created comment, so callers get its server-side
     * fields back.
     */
    suspend fun addComment(postId: String, text: String): CommentDto =
        apiClient.httpClient.post {
            url("/api/v1/posts/$postId/comments")
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
            setBody(AddCommentRequest(text))
        }.body()

    /**
     * Comments are deleted by their own id on a path not nested under any post, so the post id is
     * not needed.
     */
    suspend fun deleteComment(commentId: String) {
        apiClient.httpClient.delete {
            url("/api/v1/comments/$commentId")
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
    }

    /**
     * No body is sent and no response is read, so the resulting pin state is not returned to the
     * caller.
     */
    suspend fun togglePostPin(postId: String) {
        apiClient.httpClient.post {
            url("/api/v1/posts/$postId/pin")
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
    }

    suspend fun deletePost(postId: String) {
        apiClient.httpClient.delete {
            url("/api/v1/posts/$postId")
            timeout {
                requestTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
                socketTimeoutMillis = SHORT_REQUEST_TIMEOUT_MS
            }
        }
    }
}
