package com.midedor.shared.data.repository

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import com.midedor.shared.data.api.FeedApi
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.db.Cached_posts
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.domain.model.Comment
import com.midedor.shared.domain.model.FeedAccessDeniedException
import com.midedor.shared.domain.model.PaginatedResponse
import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.repository.FeedRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class FeedRepositoryImpl(
    private val feedApi: FeedApi,
    private val database: MidedorDatabase,
    private val json: Json,
) : FeedRepository {
    // cached_posts has no author column; the author ids of posts stored in this run are kept here,
    // so a post read back from the cache still knows its author (the feed offers delete on it).
    private val authorIds = java.util.concurrent.ConcurrentHashMap<String, String>()

    /**
     * Only FeedAccessDeniedException skips the cache. Its catch must stay above the generic
     * Exception catch, or denied users would be shown cached posts.
     */
    override suspend fun getFeed(
        cursor: String?,
        limit: Int,
        tag: String?,
    ): Result<PaginatedResponse<Post>> = try {
        val dto = feedApi.getFeed(cursor, limit, tag)
        val posts = dto.data.map { it.toDomain() }
        // Cache posts; cached rows of the span this page covers that the server no longer lists go.
        database.transaction {
            if (tag == null) dropUnlisted(posts, cursor, dto.hasMore)
            posts.forEach { post -> cachePost(post) }
        }
        Result.success(
            PaginatedResponse(
                items = posts,
                nextCursor = dto.nextCursor,
                hasMore = dto.hasMore,
            )
        )
    } catch (e: FeedAccessDeniedException) {
        // Без fallback на кэш при отказе в доступе
        Result.failure(e)
    } catch (e: Exception) {
        // Fallback to cache
        val cached = getCachedPosts(limit.toLong())
        // The cache ignores cursor and tag and returns the newest `limit` rows. hasMore=false with
        // no nextCursor stops further paging on offline data. An empty cache passes the original
        // error on.
        if (cached.isNotEmpty()) {
            Result.success(PaginatedResponse(items = cached, hasMore = false))
        } else {
            Result.failure(e)
        }
    }

    override suspend fun getPinnedContent(): Result<List<Post>> = try {
        val posts = feedApi.getPinnedContent().map { it.toDomain() }
        posts.forEach { cachePost(it) }
        Result.success(posts)
    } catch (e: Exception) {
        // On any network error, pinned posts come from cached rows. If none are cached, the
        // original error is returned.
        val cached = database.midedorDbQueries.selectPinnedPosts()
            .executeAsList()
            .map { mapCachedPost(it) }
        if (cached.isNotEmpty()) Result.success(cached)
        else Result.failure(e)
    }

    override suspend fun getPost(postId: String): Result<Post> = try {
        val post = feedApi.getPost(postId).toDomain()
        cachePost(post)
        Result.success(post)
    } catch (e: Exception) {
        // A post that was never cached gives null here, so the network error is returned.
        val cached = database.midedorDbQueries.selectPostById(postId).executeAsOneOrNull()
        if (cached != null) Result.success(mapCachedPost(cached))
        else Result.failure(e)
    }

    override suspend fun likePost(postId: String): Result<Unit> = runCatching {
        feedApi.addReaction(postId)
    }

    override suspend fun unlikePost(postId: String): Result<Unit> = runCatching {
        feedApi.removeReaction(postId)
    }

    /**
     * Comments are never cached, so this call has no offline fallback.
     */
    override suspend fun getComments(
        postId: String,
        cursor: String?,
    ): Result<PaginatedResponse<Comment>> = runCatching {
        val dto = feedApi.getComments(postId, cursor)
        PaginatedResponse(
            items = dto.data.map { it.toDomain() },
            nextCursor = dto.nextCursor,
            hasMore = dto.hasMore,
        )
    }

    override suspend fun addComment(postId: String, text: String): Result<Comment> = runCatching {
        feedApi.addComment(postId, text).toDomain()
    }

    override suspend fun deleteComment(commentId: String): Result<Unit> = runCatching {
        feedApi.deleteComment(commentId)
    }

    /**
     * Re-queries and re-emits whenever the cached posts change. Rows are mapped on
     * Dispatchers.Default. The methodology post, stored when opened from the feed's header card,
     * is no feed post and is left out (the server does not list it either).
     */
    override fun observeCachedPosts(limit: Long): Flow<List<Post>> =
        database.midedorDbQueries.observeAllPosts(limit)
            .asFlow()
            .mapToList(Dispatchers.Default)
            .map { rows -> rows.map { mapCachedPost(it) }.filterNot { it.isMethodologyBlock } }

    /**
     * Changes only the local row and sends nothing to the server. Observers of observeCachedPosts
     * see the new values.
     */
    override suspend fun updateCachedPostLiked(postId: String, isLiked: Boolean, likesCount: Int) {
        database.midedorDbQueries.updatePostLiked(
            isLiked = if (isLiked) 1L else 0L,
            likesCount = likesCount.toLong(),
            id = postId,
        )
    }

    override suspend fun updateCachedPostPinned(postId: String, pinned: Boolean) {
        database.midedorDbQueries.updatePostPinned(
            pinned = if (pinned) 1L else 0L,
            id = postId,
        )
    }

    override suspend fun updateCachedPostCommentsCount(postId: String, commentsCount: Int) {
        database.midedorDbQueries.updatePostCommentsCount(commentsCount = commentsCount.toLong(), id = postId)
    }

    override suspend fun deleteCachedPost(postId: String) {
        database.midedorDbQueries.deletePostById(postId)
    }

    /**
     * Booleans are stored as 1L/0L to match mapCachedPost, which treats only 1L as true. author_role
     * is always written as null. cached_at records when the row was written, not when the post was
     * published.
     */
    private fun cachePost(post: Post) {
        post.authorId?.let { authorIds[post.id] = it }
        database.midedorDbQueries.insertPost(
            id = post.id,
            title = post.title,
            body = post.body,
            author_role = null,
            author_name = post.authorName,
            author_avatar_url = post.authorAvatarUrl,
            media_urls = json.encodeToString(post.mediaUrls),
            pinned = if (post.pinned) 1L else 0L,
            is_methodology_block = if (post.isMethodologyBlock) 1L else 0L,
            likes_count = post.likesCount.toLong(),
            comments_count = post.commentsCount.toLong(),
            is_liked = if (post.isLiked) 1L else 0L,
            published_at = post.publishedAt.toString(),
            cached_at = Clock.System.now().toString(),
        )
    }

    /**
     * Drops cached posts missing from a feed page, as app/auth2/CachePostsTransaction does, but only
     * within the span of publish times the page covers (from the cursor's post, or the top, down to
     * the page's oldest post, or the bottom on the last page), so cached later pages stay. The
     * methodology post is never listed and stays.
     */
    private fun dropUnlisted(posts: List<Post>, cursor: String?, hasMore: Boolean) {
        val queries = database.midedorDbQueries
        val newest = cursor?.let { queries.selectPostById(it).executeAsOneOrNull() ?: return }?.let { mapCachedPost(it).publishedAt }
        val oldest = if (hasMore) posts.minOfOrNull { it.publishedAt } ?: return else null
        val listed = posts.map { it.id }.toSet()
        queries.selectAllPosts(Long.MAX_VALUE).executeAsList().map { mapCachedPost(it) }
            .filter { !it.isMethodologyBlock && it.id !in listed }
            .filter { (newest == null || it.publishedAt < newest) && (oldest == null || it.publishedAt >= oldest) }
            .forEach { queries.deletePostById(it.id) }
    }

    private fun getCachedPosts(limit: Long): List<Post> =
        database.midedorDbQueries.selectAllPosts(limit).executeAsList().map { mapCachedPost(it) }.filterNot { it.isMethodologyBlock }

    /**
     * Missing or malformed media_urls JSON becomes an empty list. An unparseable published_at
     * becomes Instant.DISTANT_PAST, so one bad row never fails the whole read.
     */
    internal fun mapCachedPost(row: Cached_posts): Post {
        val mediaUrls = try {
            row.media_urls?.let { json.decodeFromString<List<String>?>(it) } ?: emptyList()
        } catch (e: Exception) { emptyList() }
        return Post(
            id = row.id,
            title = row.title,
            body = row.body,
            authorId = authorIds[row.id],
            authorName = row.author_name,
            authorAvatarUrl = row.author_avatar_url,
            mediaUrls = mediaUrls,
            pinned = row.pinned == 1L,
            isMethodologyBlock = row.is_methodology_block == 1L,
            likesCount = row.likes_count.toInt(),
            commentsCount = row.comments_count.toInt(),
            isLiked = row.is_liked == 1L,
            publishedAt = try { Instant.parse(row.published_at) } catch (e: Exception) { Instant.DISTANT_PAST },
        )
    }
}
