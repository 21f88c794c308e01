/*
 * Loads the feed posts that carry one hashtag and turns each into a short summary for the UI. load
 * first marks the state as loading, then a coroutine in viewModelScope asks FeedRepository for the
 * tag's page. On success the whole state is replaced by a fresh PostsByTagState holding only the
 * new summaries; on failure the old posts stay and the error message is recorded.
 */
package com.midedor.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.shared.domain.repository.FeedRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Posts of the feed carrying one hashtag, for the tag sheet opened from a chat.
 */
class PostsByTagViewModel(
    private val feedRepository: FeedRepository,
) : ViewModel() {
    private val _uiState = MutableStateFlow(PostsByTagState())
    val uiState: StateFlow<PostsByTagState> = _uiState.asStateFlow()

    /**
     * Each call launches its own coroutine without cancelling earlier ones, so with overlapping
     * calls the last result to arrive sets the state.
     */
    fun load(tag: String) {
        // Clears any earlier error before the request, while the posts already shown stay until
        // the result arrives.
        _uiState.value = _uiState.value.copy(isLoading = true, error = null)
        viewModelScope.launch {
            feedRepository.getFeed(tag = tag)
                .onSuccess { page ->
                    _uiState.value = PostsByTagState(
                        posts = page.items.map { PostUiSummary(it.id, it.title, it.body.take(BODY_PREVIEW_CHARS)) },
                    )
                }
                .onFailure { e ->
                    _uiState.value = _uiState.value.copy(isLoading = false, error = e.message)
                }
        }
    }

    private companion object {
        /**
         * Bodies longer than this are cut to their first 160 characters, e.g. a 500-character body
         * becomes 160; shorter bodies are kept whole.
         */
        const val BODY_PREVIEW_CHARS = 160
    }
}
