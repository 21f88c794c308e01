package com.midedor.app.viewmodel.chat

import androidx.lifecycle.SavedStateHandle
import com.midedor.shared.chat.store.ChatAction
import com.midedor.shared.chat.store.ChatStore

/**
 * Sub-ViewModel for message search. It translates UI events into [ChatStore]
 * actions and keeps the current query in [SavedStateHandle] so it can be
 * restored.
 */
class SearchViewModel(
    private val store: ChatStore,
    private val savedStateHandle: SavedStateHandle,
) {
    companion object {
        private const val KEY_SEARCH_QUERY = "searchQuery"
    }

    fun setSearchActive(active: Boolean) {
        store.dispatch(ChatAction.SetSearchActive(active))
    }

    fun updateSearchQuery(query: String) {
        // The query is saved before dispatch, so restoreSearchQuery returns the latest text.
        savedStateHandle[KEY_SEARCH_QUERY] = query
        store.dispatch(ChatAction.UpdateSearchQuery(query))
    }

    fun navigateToNextMatch() {
        store.dispatch(ChatAction.SearchNext)
    }

    fun navigateToPreviousMatch() {
        store.dispatch(ChatAction.SearchPrevious)
    }

    fun clearSearch() {
        savedStateHandle[KEY_SEARCH_QUERY] = null
        // Search is deactivated first, then the store query is reset to an empty string.
        store.dispatch(ChatAction.SetSearchActive(false))
        store.dispatch(ChatAction.UpdateSearchQuery(""))
    }

    /**
     * This returns null both after clearSearch and when no query was ever saved, never "".
     */
    fun restoreSearchQuery(): String? = savedStateHandle[KEY_SEARCH_QUERY]
}
