/*
 * Holds the feed screen's Compose state and turns user actions into use-case, API and cache calls
 * that update it. Construction can start an observer of the cached post list, then fetches the
 * first page and the pinned content. With the offline-cache flag on, the observer is the only
 * writer of `posts` during loading, and likes, comment counts and pins are written through the
 * repository, while network results only update paging and status fields. With the flag off, each
 * action edits `posts` directly. Paging grows the observer window in steps of 50 and re-arms it,
 * and search filters the already loaded posts after a 500 ms debounce.
 */
package com.midedor.app.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.app.cache.OfflineCacheFlags
import com.midedor.app.monitoring.DebugLog
import com.midedor.app.monitoring.DebugLogSettings
import com.midedor.shared.cache.CacheReadState
import com.midedor.shared.cache.CacheScreen
import com.midedor.shared.cache.OfflineCacheTelemetry
import com.midedor.shared.cache.OfflineCacheTelemetrySink
import com.midedor.shared.cache.RevalidateFailReason
import com.midedor.shared.data.api.FeedApi
import com.midedor.shared.domain.model.FeedAccessDeniedException
import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.repository.FeedRepository
import com.midedor.shared.domain.usecase.feed.AddCommentUseCase
import com.midedor.shared.domain.usecase.feed.GetCommentsUseCase
import com.midedor.shared.domain.usecase.feed.GetFeedUseCase
import com.midedor.shared.domain.usecase.feed.GetPinnedContentUseCase
import com.midedor.shared.domain.usecase.feed.GetPostUseCase
import com.midedor.shared.domain.usecase.feed.LikePostUseCase
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * `feedApi` defaults to null; without it, togglePin and deletePost return without doing anything,
 * while every other action still works.
 */
class FeedViewModel(
    private val getFeedUseCase: GetFeedUseCase,
    private val getPostUseCase: GetPostUseCase,
    private val likePostUseCase: LikePostUseCase,
    private val getCommentsUseCase: GetCommentsUseCase,
    private val addCommentUseCase: AddCommentUseCase,
    private val feedAccessBus: FeedAccessBus,
    private val getPinnedContentUseCase: GetPinnedContentUseCase,
    private val feedApi: FeedApi? = null,
    private val feedRepository: FeedRepository,
    private val offlineCacheFlags: OfflineCacheFlags,
    private val offlineCacheTelemetrySink: OfflineCacheTelemetrySink,
) : ViewModel() {

    /**
     * Readable from outside but written only here, and each change assigns a whole new copy, so
     * every assignment is one snapshot-state update.
     */
    var uiState by mutableStateOf(FeedUiState())
        private set

    // PaintMs is reported only once per FeedViewModel lifetime
    // (= time from VM construction to first non-empty cache emit).
    private val feedAppearedAt = System.currentTimeMillis()
    /**
     * Set at the first non-empty emission and never reset, so Hit, PaintMs and BlankScreenAverted
     * go out at most once, even after loadMore re-arms the observer.
     */
    private var cachePaintLogged = false

    // Keep reference to the cache observer so we can cancel+re-arm it when
    // infinite scroll grows the page size. collectLatest on the Flow
    // naturally cancels any in-flight stored-posts fetch when the SELECT
    // is re-emitted with a larger limit.
    private var observerJob: Job? = null
    /**
     * Row limit for the cache query. It starts at 50 and rises by 50 after each successful page,
     * so it is 100 after the first loadMore and 150 after the second. It never shrinks, so a
     * refresh keeps the enlarged window.
     */
    private var observeLimit = OBSERVE_WINDOW_STEP

    private var searchDebounceJob: Job? = null
    /**
     * A page load still running blocks new ones in loadMore.
     */
    private var loadMoreJob: Job? = null

    init {
        if (offlineCacheFlags.feed) {
            // The observer is started before loadFeed so cached rows can paint while the network
            // request is in flight; with the flag off, `posts` is filled only by loadFeed.
            startCacheObserver()
        }
        loadFeed()
        loadPinnedContent()
    }

    private fun startCacheObserver() {
        // Cancelling first keeps a single collector writing `posts`, so an older, smaller-window
        // collector cannot overwrite the larger list.
        observerJob?.cancel()
        observerJob = viewModelScope.launch {
            // After catch handles an error the flow completes: `posts` keeps its last value, and
            // nothing collects again until the next startCacheObserver call.
            feedRepository.observeCachedPosts(limit = observeLimit)
                .catch { e ->
                    if (DebugLogSettings.isEnabledFast()) {
                        DebugLog.record(
                            DebugLog.Category.NETWORK,
                            "FeedVM cache observer error: ${e::class.simpleName}: ${e.message}",
                        )
                    }
                }
                .collectLatest { cached ->
                    uiState = uiState.copy(posts = cached)
                    // First non-empty cache paint is our "hit".
                    // Use collectLatest-safe one-shot flag.
                    if (cached.isNotEmpty() && !cachePaintLogged) {
                        cachePaintLogged = true
                        // Elapsed time since construction. For example, a VM built at t=1000 whose
                        // first non-empty list arrives at t=1240 reports 240.
                        val ms = (System.currentTimeMillis() - feedAppearedAt).toInt()
                        uiState = uiState.copy(cacheState = CacheReadState.CacheHit)
                        offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.Hit(CacheScreen.FEED))
                        offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.PaintMs(CacheScreen.FEED, ms))
                        // We painted from cache, so the blank-screen was "averted".
                        offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.BlankScreenAverted(CacheScreen.FEED))
                    }
                }
        }
    }

    private fun loadPinnedContent() {
        viewModelScope.launch {
            // Failures are ignored, so `pinnedPosts` keeps whatever value it already had.
            getPinnedContentUseCase().onSuccess { items ->
                uiState = uiState.copy(pinnedPosts = items)
            }
        }
    }

    fun loadFeed() {
        viewModelScope.launch {
            // The flag is read once, so the state change before the request and the handling after
            // it use the same mode.
            val cacheOn = offlineCacheFlags.feed
            // Two loading signals: `isLoading` drives the spinner, while
            // `cacheState = Revalidating` marks a silent revalidate of the
            // cached `posts` that stay visible.
            uiState = uiState.copy(
                isLoading = true,
                error = null,
                cacheState = if (cacheOn) CacheReadState.Revalidating else uiState.cacheState
            )
            // A null cursor asks for the first page. With the cache on, `posts` is not touched
            // here; only paging and status fields change.
            getFeedUseCase(null).onSuccess { result ->
                if (cacheOn) {
                    // Observer pipeline owns `posts` now — only flip the
                    // spinner + paging state.
                    uiState = uiState.copy(
                        isLoading = false,
                        isRefreshing = false,
                        error = null,
                        nextCursor = result.nextCursor,
                        hasMore = result.hasMore,
                        cacheState = CacheReadState.RevalidateOk,
                        lastUpdatedAt = System.currentTimeMillis(),
                    )
                    offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.RevalidateOk(CacheScreen.FEED))
                } else {
                    uiState = uiState.copy(
                        posts = result.items,
                        isLoading = false,
                        isRefreshing = false,
                        nextCursor = result.nextCursor,
                        hasMore = result.hasMore,
                    )
                }
            }.onFailure { e ->
                when (e) {
                    is FeedAccessDeniedException -> {
                        // Access denial is reported on the bus, and the spinners are cleared with
                        // `error` set to null, so this case never shows an error message here.
                        feedAccessBus.emit(false)
                        uiState = uiState.copy(isLoading = false, isRefreshing = false, error = null)
                    }
                    else -> {
                        if (cacheOn) {
                            // Silent revalidate failure: leave `error` untouched
                            // while cached rows are already shown.
                            val hasRows = uiState.posts.isNotEmpty()
                            // Both branches report a failed revalidate; they differ only in
                            // whether rows are already on screen.
                            val nextState = if (hasRows) {
                                CacheReadState.afterRevalidate(
                                    success = false,
                                    cacheNonEmpty = true,
                                )
                            } else {
                                CacheReadState.afterRevalidate(
                                    success = false,
                                    cacheNonEmpty = false,
                                )
                            }
                            uiState = uiState.copy(
                                isLoading = false,
                                isRefreshing = false,
                                // Show error ONLY if we have nothing rendered.
                                error = if (hasRows) uiState.error else e.message,
                                cacheState = nextState,
                            )
                            // Telemetry follows the same split: rows on screen count as a stale
                            // banner, and an empty screen counts as a failed revalidate tagged
                            // NETWORK_DOWN for any non-denial failure.
                            if (hasRows) {
                                offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.StaleBannerShown(CacheScreen.FEED))
                            } else {
                                offlineCacheTelemetrySink.emit(
                                    OfflineCacheTelemetry.RevalidateFailed(
                                        CacheScreen.FEED,
                                        RevalidateFailReason.NETWORK_DOWN,
                                    )
                                )
                            }
                        } else {
                            uiState = uiState.copy(
                                isLoading = false,
                                isRefreshing = false,
                                error = e.message,
                            )
                        }
                    }
                }
            }
        }
    }

    fun refresh() {
        // The refresh indicator is raised before loading, and loadFeed lowers it again on success
        // and on every failure branch.
        uiState = uiState.copy(isRefreshing = true)
        loadFeed()
    }

    fun loadMore() {
        // Nothing happens without a cursor or when the last page said there is no more. A failed
        // page is ignored and leaves the cursor unchanged, so the next call asks for the same page
        // again.
        val cursor = uiState.nextCursor ?: return
        if (!uiState.hasMore) return
        // This guard stops two requests with the same cursor from appending one page twice.
        if (loadMoreJob?.isActive == true) return
        val cacheOn = offlineCacheFlags.feed
        loadMoreJob = viewModelScope.launch {
            getFeedUseCase(cursor).onSuccess { result ->
                if (cacheOn) {
                    // With cache ON the observer owns `posts`: grow its window
                    // so the newly-fetched rows surface in `uiState.posts`.
                    // Cancel + re-arm the observer so collectLatest stops an
                    // in-flight fetch with the smaller `limit` param.
                    observeLimit += OBSERVE_WINDOW_STEP
                    // The observer restarts with the already raised limit, for example re-querying
                    // 100 rows after the first page.
                    startCacheObserver()

                    // Pagination metadata (hasMore, nextCursor) still comes
                    // from the API; mirror it in uiState.
                    uiState = uiState.copy(
                        nextCursor = result.nextCursor,
                        hasMore = result.hasMore,
                    )
                } else {
                    // With the cache off, the new rows are appended after the current list as they
                    // arrive.
                    uiState = uiState.copy(
                        posts = uiState.posts + result.items,
                        nextCursor = result.nextCursor,
                        hasMore = result.hasMore,
                    )
                }
            }
        }
    }

    fun likePost(postId: String) {
        // Only posts in the loaded list can be liked; an unknown id does nothing.
        val post = uiState.posts.find { it.id == postId } ?: return
        val cacheOn = offlineCacheFlags.feed
        val nextIsLiked = !post.isLiked
        // The target state comes from the snapshot taken before the request: a liked post with 10
        // likes becomes unliked with 9. The current liked flag is what the use case receives.
        val nextCount = if (post.isLiked) post.likesCount - 1 else post.likesCount + 1
        viewModelScope.launch {
            // Nothing changes until the call succeeds; there is no optimistic update and no
            // feedback on failure.
            likePostUseCase(postId, post.isLiked).onSuccess {
                uiState = uiState.copy(
                    selectedPost = uiState.selectedPost?.let {
                        // The open post is flipped from its own current values, not from the
                        // snapshot.
                        if (it.id == postId) it.copy(
                            isLiked = !it.isLiked,
                            likesCount = if (it.isLiked) it.likesCount - 1 else it.likesCount + 1
                        ) else it
                    }
                )
                if (cacheOn) {
                    // Write-through into stored_posts. Observer's collectLatest
                    // emits the UPDATE to `uiState.posts`.
                    feedRepository.updateCachedPostLiked(postId, nextIsLiked, nextCount)
                } else {
                    uiState = uiState.copy(
                        posts = uiState.posts.map {
                            // With the cache off, the card is flipped from the values it has when
                            // the call succeeds.
                            if (it.id == postId) it.copy(
                                isLiked = !it.isLiked,
                                likesCount = if (it.isLiked) it.likesCount - 1 else it.likesCount + 1
                            ) else it
                        }
                    )
                }
            }
        }
    }

    fun loadPost(postId: String) {
        viewModelScope.launch {
            uiState = uiState.copy(isLoadingPost = true)
            getPostUseCase(postId).onSuccess {
                uiState = uiState.copy(selectedPost = it, isLoadingPost = false)
            }.onFailure {
                // A failed post load writes the feed-wide error field, so it shows wherever
                // `error` is shown.
                uiState = uiState.copy(error = it.message, isLoadingPost = false)
            }
        }
    }

    fun loadComments(postId: String) {
        viewModelScope.launch {
            uiState = uiState.copy(isLoadingComments = true)
            // A null cursor loads the first page and replaces the list. On failure the old
            // comments stay and only the spinner is cleared.
            getCommentsUseCase(postId, null).onSuccess { result ->
                uiState = uiState.copy(
                    comments = result.items,
                    isLoadingComments = false,
                    commentsCursor = result.nextCursor,
                    hasMoreComments = result.hasMore,
                )
            }.onFailure { e ->
                uiState = uiState.copy(isLoadingComments = false)
            }
        }
    }

    fun addComment(postId: String, text: String) {
        viewModelScope.launch {
            // A new comment is appended only on success; failure gives no feedback. The post's
            // comment count goes up on the open post and, as app/chat/AddCommentAction does, on the
            // cached row (the observer carries it to the card) or, with the cache off, on the card.
            addCommentUseCase(postId, text).onSuccess { comment ->
                val count = (uiState.selectedPost?.takeIf { it.id == postId } ?: uiState.posts.find { it.id == postId })
                    ?.commentsCount ?: 0
                uiState = uiState.copy(
                    comments = if (uiState.selectedPost?.let { it.id != postId } == true) uiState.comments else uiState.comments + comment,
                    selectedPost = uiState.selectedPost?.let { if (it.id == postId) it.copy(commentsCount = it.commentsCount + 1) else it },
                )
                if (offlineCacheFlags.feed) {
                    // An absolute count is written rather than an increment, so the cached value
                    // becomes base plus one.
                    feedRepository.updateCachedPostCommentsCount(postId, count + 1)
                } else {
                    uiState = uiState.copy(
                        posts = uiState.posts.map { if (it.id == postId) it.copy(commentsCount = it.commentsCount + 1) else it }
                    )
                }
            }
        }
    }

    fun clearSelectedPost() {
        // Clearing the comments with the post keeps a later post from briefly showing this post's
        // thread.
        uiState = uiState.copy(selectedPost = null, comments = emptyList())
    }

    fun toggleMenu() {
        uiState = uiState.copy(isMenuExpanded = !uiState.isMenuExpanded)
    }

    fun dismissMenu() {
        uiState = uiState.copy(isMenuExpanded = false)
    }

    fun setSortOrder(order: FeedSortOrder) {
        // Choosing a sort order also closes the menu.
        uiState = uiState.copy(sortOrder = order, isMenuExpanded = false)
    }

    /**
     * Returns a sorted copy and leaves state unchanged; the caller passes either `posts` or
     * `filteredPosts`.
     */
    fun sortedPosts(posts: List<Post>): List<Post> {
        val secondarySort = when (uiState.sortOrder) {
            FeedSortOrder.NEWEST -> compareByDescending<Post> { it.publishedAt }
            FeedSortOrder.OLDEST -> compareBy<Post> { it.publishedAt }
            FeedSortOrder.POPULAR -> compareByDescending<Post> { it.likesCount }
        }
        // Always show pinned posts first in every sort mode
        return posts.sortedWith(
            compareByDescending<Post> { it.pinned }.then(secondarySort)
        )
    }

    fun togglePin(postId: String) {
        // Local toggle + API call, reverted if the API call fails
        val api = feedApi ?: return
        val idx = uiState.posts.indexOfFirst { it.id == postId }
        if (idx < 0) return
        // The row before the toggle is kept for rollback.
        val original = uiState.posts[idx]
        val cacheOn = offlineCacheFlags.feed
        if (cacheOn) {
            viewModelScope.launch {
                // With the cache on, the flip is written to the cache first and shown by the
                // observer. If the API call throws, the original pin value is written back.
                feedRepository.updateCachedPostPinned(postId, !original.pinned)
                try {
                    api.togglePostPin(postId)
                } catch (e: Exception) {
                    feedRepository.updateCachedPostPinned(postId, original.pinned)
                }
            }
        } else {
            val toggled = original.copy(pinned = !original.pinned)
            // With the cache off, the flip is applied right away by replacing the row at its index
            // in a copied list.
            uiState = uiState.copy(posts = uiState.posts.toMutableList().also { it[idx] = toggled })
            viewModelScope.launch {
                try {
                    api.togglePostPin(postId)
                } catch (e: Exception) {
                    // The row is looked up again by id because the list may have changed during
                    // the request; if it is gone, nothing is restored.
                    val currentIdx = uiState.posts.indexOfFirst { it.id == postId }
                    if (currentIdx >= 0) {
                        uiState = uiState.copy(posts = uiState.posts.toMutableList().also { it[currentIdx] = original })
                    }
                }
            }
        }
    }

    /**
     * Deletes the current user's own post; the card goes away once the server confirms, and a
     * failure is shown as the feed error.
     */
    fun deletePost(postId: String) {
        val api = feedApi ?: return
        viewModelScope.launch {
            try {
                api.deletePost(postId)
                // The cached row is removed only after the server call returns. `posts` is also
                // filtered directly, so the card disappears without waiting for the observer.
                if (offlineCacheFlags.feed) feedRepository.deleteCachedPost(postId)
                uiState = uiState.copy(posts = uiState.posts.filterNot { it.id == postId })
            } catch (e: Exception) {
                // A failure in either the API call or the cache delete sets the feed error, and
                // the card stays.
                uiState = uiState.copy(error = e.message)
            }
        }
    }

    fun setSearchActive(active: Boolean) {
        uiState = uiState.copy(isSearchActive = active)
        if (!active) {
            // The pending filter is cancelled so it cannot refill `filteredPosts` after the clear
            // below.
            searchDebounceJob?.cancel()
            uiState = uiState.copy(searchQuery = "", filteredPosts = emptyList())
        }
    }

    fun updateSearchQuery(query: String) {
        uiState = uiState.copy(searchQuery = query)
        // Each keystroke cancels the previous timer, so only the last query typed within 500 ms
        // runs; typing "cat" quickly filters once, for "cat".
        searchDebounceJob?.cancel()
        // Blank queries, spaces included, clear the results at once with no delay.
        if (query.isBlank()) {
            uiState = uiState.copy(filteredPosts = emptyList())
            return
        }
        // Debounced client-side search over the already loaded posts
        searchDebounceJob = viewModelScope.launch {
            delay(500L)
            filterPosts(query)
        }
    }

    private fun filterPosts(query: String) {
        // Matching is a case-insensitive substring test on the title and body, and a null title is
        // matched on the body only. It scans the posts loaded when the timer fires, not when the
        // key was pressed.
        val lower = query.lowercase()
        val filtered = uiState.posts.filter { post ->
            (post.title?.lowercase()?.contains(lower) == true) ||
                post.body.lowercase().contains(lower)
        }
        uiState = uiState.copy(filteredPosts = filtered)
    }

    private companion object {
        // Cache observer window; grows by this step on each loaded page.
        const val OBSERVE_WINDOW_STEP = 50L
    }
}
