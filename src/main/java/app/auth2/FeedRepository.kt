package app.auth2

import app.api.PostsApi
import app.cache.queries.CachedPost
import app.cache2.AppDatabase
import app.data.DataRepository
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.domain.model.FeedAccessDeniedException
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.model.Post
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

class FeedRepository(
    private val feedApi: PostsApi,
    private val database: AppDatabase,
    private val json: Json
) : DataRepository {

    suspend fun refreshFeed(
        cursor: String?,
        limit: Int,
        category: String?,
        forceRefresh: Boolean,
    ): Result<PaginatedResponse<Post>> = try {
        // forceRefresh goes to the API and also turns off the caching step below.
        val response = feedApi.fetchFeed(cursor, limit, category, forceRefresh)
        val posts = response.data.map { it.toDomain() }
        // Cache first-page (no cursor, no category) posts for offline fallback
        if (!forceRefresh) {
            val isCacheable = cursor == null && category == null
            // All inserts of a page run in one transaction. Example: cursor null and category
            // "news" still opens the transaction but writes nothing.
            database.transaction {
                if (isCacheable) posts.forEach { post -> cachePost(post) }
            }
        }
        // isFromCache keeps its default here, which separates live pages from the fallback result.
        Result.success(PaginatedResponse(posts, response.nextCursor, response.hasMore))
    } catch (e: FeedAccessDeniedException) {
        // Access denial is reported as is, without the cache fallback
        Result.failure(e)
    } catch (e: Exception) {
        // Fall back to cached posts; fail only if the cache is empty
        val cached = database.queries.selectAllPosts(limit.toLong()).executeAsList().map { it.toDomain() }
        if (cached.isNotEmpty()) {
            // The fallback ignores cursor and category and returns up to limit rows from
            // selectAllPosts. hasMore is false, so paging stops there.
            Result.success(PaginatedResponse(data = cached, hasMore = false, isFromCache = true))
        } else {
            Result.failure(e)
        }
    }

    suspend fun dismissPost(postId: String): Result<Unit> = try {
        feedApi.removeReaction(postId)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun getPinnedPosts(): Result<List<Post>> = try {
        val posts = feedApi.fetchPinnedPosts().map { it.toDomain() }
        // Each post is cached on its own, outside a transaction. A throw from cachePost also lands
        // in the catch and yields the cached pinned list.
        posts.forEach { post -> cachePost(post) }
        Result.success(posts)
    } catch (e: Exception) {
        val cached = database.queries.selectPinnedPosts().executeAsList().map { it.toDomain() }
        if (cached.isNotEmpty()) Result.success(cached) else Result.failure(e)
    }

    suspend fun fetchAndCachePost(postId: String): Result<Post> = try {
        val post = feedApi.fetchPost(postId).toDomain()
        cachePost(post)
        Result.success(post)
    } catch (e: Exception) {
        // Return from cache or error
        database.queries.selectPostById(postId).executeAsOneOrNull()?.let {
            Result.success(it.toDomain())
        } ?: Result.failure(e)
    }

    suspend fun deletePost(postId: String): Result<Unit> = try {
        // Calls addReaction and handles cancellation the same way as dismissPost.
        feedApi.addReaction(postId)
        Result.success(Unit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(e)
    }

    suspend fun fetchPost(
        postId: String,
        content: String,
    ) = runCatching {
        feedApi.createComment(postId, content).toDomain()
    }

    suspend fun fetchPosts(
        postId: String,
    ) = runCatching {
        val resp = feedApi.fetchComments(postId)
        // The comment page keeps the API's cursor and hasMore, and nothing is written to the
        // database.
        PaginatedResponse(resp.data.map { it.toDomain() }, resp.nextCursor, resp.hasMore)
    }

    // ── Mapping ───────────────────────────────────────────────────────────────

    fun CachedPost.toDomain(): Post {
        // Stays empty when media_urls is null, decodes to JSON null, or cannot be parsed.
        var mediaUrls: List<String> = emptyList()
        try {
            media_urls?.let { encoded ->
                json.decodeFromString(ListSerializer(String.serializer()).nullable, encoded)?.let { mediaUrls = it }
            }
        } catch (e: Exception) {
            // Unreadable media list: keep it empty
        }
        val publishedAt = try {
            Instant.parse(published_at)
        } catch (e: Exception) {
            // An unparsable published_at becomes DISTANT_PAST instead of failing the whole
            // mapping.
            Instant.DISTANT_PAST
        }
        return Post(
            id = id,
            title = title,
            body = body,
            authorName = author_name,
            authorAvatarUrl = author_avatar_url,
            mediaUrls = mediaUrls,
            pinned = pinned == 1L,
            isMethodologyBlock = is_methodology_block == 1L,
            likesCount = likes_count.toInt(),
            commentsCount = comments_count.toInt(),
            isLiked = is_liked == 1L,
            publishedAt = publishedAt,
        )
    }

    /**
     * author_role is always written as null, and cached_at as the current instant in ISO text.
     */
    fun cachePost(post: Post) {
        database.queries.insertPost(
            id = post.id,
            title = post.title,
            body = post.body,
            author_name = post.authorName,
            author_role = null,
            author_avatar_url = post.authorAvatarUrl,
            media_urls = json.encodeToString(ListSerializer(String.serializer()), post.mediaUrls),
            pinned = if (post.pinned) 1L else 0L,
            is_methodology_block = if (post.isMethodologyBlock) 1L else 0L,
            likes_count = post.likesCount.toLong(),
            comments_count = post.commentsCount.toLong(),
            is_liked = if (post.isLiked) 1L else 0L,
            published_at = post.publishedAt.toString(),
            cached_at = Clock.System.now().toString(),
        )
    }

    fun setPinned(postId: String, pinned: Boolean) {
        // Changes only the cached row; no API call is made.
        database.queries.updatePinned(if (pinned) 1L else 0L, postId)
    }
}
