/*
 * Streams the cached posts table into the feed's posts state: SQLDelight re-runs the query on
 * every table change, rows are read on the IO dispatcher, converted by the repository, and
 * collectLatest drops an unfinished update when a newer list arrives. Any error replaces the
 * output with one empty list and ends the stream.
 */
package app.chat

import app.auth2.FeedRepository
import app.cache.queries.CachedPost
import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map

internal suspend fun observePostsContinuation(viewModel: FeedViewModel) {
    // This cast throws a ClassCastException if feedRepository is not a FeedRepository.
    val repo = viewModel.feedRepository as FeedRepository
    // delayMs is passed as the query argument, and each row is rebuilt as a CachedPost before
    // repository mapping.
    repo.database.queries
        .observeAllPosts(
            viewModel.delayMs,
        ) { id, authorId, authorDisplayName, text, imageURLs, isPinned, createdAt, cachedAt, likeCount, commentCount,
            ->
            CachedPost(
                id = id,
                authorId = authorId,
                authorDisplayName = authorDisplayName,
                text = text,
                imageURLs = imageURLs,
                isPinned = isPinned,
                createdAt = createdAt,
                cachedAt = cachedAt,
                likeCount = likeCount,
                commentCount = commentCount,
            )
        }
        .asFlow()
        .mapToList(context = Dispatchers.IO)
        .map { rows -> rows.map { row -> repo.mapCachedPost(row) } }
        .catch { emit(emptyList()) }
        .collectLatest { posts -> viewModel.updateUiState(viewModel.uiState.copy(posts = posts)) }
}
