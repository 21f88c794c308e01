/*
 * Holds the feed screen state in one Compose state value. Top-level coroutine helpers read it
 * through getUiState and replace it through updateUiState, so each change copies the current value
 * and writes it back whole. Post observation starts only when the flag is enabled, while
 * revalidation always starts. Both run in viewModelScope and end when the view model is cleared.
 * Search is debounced by cancelling the previous search job before launching a new one.
 */
package app.chat

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.api.PostsApi
import app.log.DebugLog
import app.log.LogCategory
import app.property.ScreenHelpers
import com.midedor.shared.domain.model.Post
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FeedViewModel(
    private val getFeedUseCase: ItemListUseCase,
    private val getPostUseCase: ItemDetailUseCase,
    private val likePostUseCase: ItemSearchUseCase,
    private val getCommentsUseCase: ItemSyncUseCase,
    private val addCommentUseCase: ItemCacheUseCase,
    private val feedAccessBus: FeedAccessBus,
    private val getPinnedContentUseCase: ItemUpdateUseCase,
    private val postRepository: PostsApi,
    private val feedRepository: DataRepository,
    private val flags: FlagsProvider,
    private val telemetry: TelemetryProvider
) : ViewModel() {
    /**
     * The feed starts empty and not loading, with cacheState LoadingFromCache; the last positional
     * argument is passed as null.
     */
    private val uiState = mutableStateOf(
        FeedUiState(
            posts = emptyList(),
            pinnedPosts = emptyList(),
            isLoading = false,
            isRefreshing = false,
            error = null as String?,
            nextCursor = null as String?,
            hasMore = false,
            selectedPost = null,
            isLoadingPost = false,
            comments = emptyList(),
            isLoadingComments = false,
            commentsCursor = null as String?,
            hasMoreComments = false,
            searchQuery = "",
            filteredPosts = emptyList(),
            isSearchActive = false,
            sortOrder = SortOrder.NEWEST,
            isMenuExpanded = false,
            cacheState = CacheState.LoadingFromCache,
            null
        )
    )
    /**
     * Holds the observation coroutine so it can be cancelled before a new one replaces it.
     */
    private var pollJob: Job? = null
    private var isLoading = false
    private var isRefreshing = false
    private val createdAtMillis = System.currentTimeMillis()
    private var delayMs = 50L
    /**
     * Holds the pending search so that a newer query can cancel it.
     */
    private var searchJob: Job? = null

    init {
        // The flag is checked once at construction; if it is off, posts are never observed by this
        // view model.
        if (flags.isEnabled()) {
            pollJob?.cancel()
            pollJob = viewModelScope.launch {
                observePosts(this@FeedViewModel)
            }
        }
        viewModelScope.launch {
            FeedRevalidateJob(this@FeedViewModel)
        }
    }

    /**
     * Logs only when ScreenHelpers.enabled is set, and reports the current post count with the
     * given source label.
     */
    fun logRenderCounts(scope: String) {
        if (ScreenHelpers.enabled) {
            DebugLog.log(LogCategory.NETWORK, "feed.render_counts source=$scope posts=${getUiState().posts.size}")
        }
    }

    fun getUiState(): FeedUiState {
        return uiState.value
    }

    /**
     * Does nothing if the post is not in posts. Otherwise it works out the opposite liked state
     * and adjusts the count by one, so a liked post with 10 likes becomes unliked with 9. The
     * unchanged post is passed to ToggleLikeAction along with these values.
     */
    fun toggleLike(postId: String) {
        val feedViewModel = this
        var post: Post? = getUiState().posts.firstOrNull { item -> item.id == postId }
        if (post != null) {
            // The flag is read at tap time, not inside the launched coroutine.
            val flags = flags.isEnabled()
            val wasLiked = post.isLiked
            val updatedPost = post
            val newLikedState = !wasLiked
            val newLikesCount = if (wasLiked) updatedPost.likesCount - 1 else updatedPost.likesCount + 1
            viewModelScope.launch {
                ToggleLikeAction(feedViewModel, postId, updatedPost, flags, newLikedState, newLikesCount)
            }
        }
    }

    fun updateUiState(newState: FeedUiState) {
        val feedViewModel = this
        feedViewModel.uiState.value = newState
    }

    /**
     * NEWEST, OLDEST and MOST_LIKED map to comparator modes 1, 0 and 2, and mode 3 is always
     * applied first.
     */
    fun sortPosts(posts: List<Post>): List<Post> {
        val feedViewModel = this
        val sortOrder = feedViewModel.getUiState().sortOrder
        val selector: Comparator<Post> = when (sortOrder) {
            SortOrder.NEWEST -> SortComparator(1)
            SortOrder.OLDEST -> SortComparator(0)
            SortOrder.MOST_LIKED -> SortComparator(2)
        }
        val primaryComparator: Comparator<Post> = SortComparator(3)
        // The fixed primary ordering comes first, the selected sort order breaks ties
        return posts.sortedWith(primaryComparator.then(selector))
    }

    /**
     * The query is stored at once so the field shows what was typed. For example, typing "ab" and
     * then "abc" within 500 ms cancels the "ab" search during its delay. A blank query clears the
     * results without launching a search.
     */
    fun search(query: String) {
        updateUiState(getUiState().copy(searchQuery = query))
        val currentSearchJob = searchJob
        currentSearchJob?.cancel()
        if (query.isBlank()) {
            updateUiState(getUiState().copy(filteredPosts = emptyList()))
        } else {
            searchJob = viewModelScope.launch { searchPosts(this@FeedViewModel, query) }
        }
    }
}
