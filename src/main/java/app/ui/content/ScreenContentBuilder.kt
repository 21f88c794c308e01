/*
 * Runs one of three screen callbacks, picked by the mode fixed at construction, on six untyped
 * slots that invoke casts back to concrete types for that mode. Mode 0 submits the login form from
 * a keyboard action, mode 1 registers a lifecycle observer and returns its disposer, and any other
 * mode fills a lazy feed list. The slot order differs between the two constructors, so the same
 * field holds different objects per mode. A wrong type in a slot fails only when invoke runs, not
 * when the object is built.
 */
package app.ui.content

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewModelScope
import app.chat.AppLockViewModel
import app.chat.AuthUiState
import app.chat.AuthViewModel
import app.chat.FeedUiState
import app.chat.FeedViewModel
import app.chat.LoginCoroutine
import app.chat.messages.FeedItemContent
import app.chat.ui3.ChannelItemKeyMapper
import app.chat.ui3.InitChunkedRequest
import app.common.IndexedContentType
import app.effects.ObserverDisposer
import app.feed.ScreenSlots
import app.focus.FocusManagerRef
import app.lazylist.LazyListIntervalScope
import app.navigation.LifecycleEventHandler
import app.navigation.NavigateAction
import app.offlinecache.ui.IndexedItemInvoker
import app.persistent.ComposableLambda
import app.setup.CoroutineLauncher
import app.state.MutableState
import app.text.StringUtils
import app.ui2.CoroutineScope2
import update.VersionCheckRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Merged callbacks for the login keyboard action, the lifecycle observer effect and the feed list content.
 */
internal class ScreenContentBuilder private constructor(
    private val mode: Int,
    private val context: Any?,
    private val state: Any?,
    private val items: Any?,
    private val callback: Any?,
    private val viewModel: Any?
) : Function1<Any?, Any?> {

    /**
     * Always yields mode 2, the feed list branch; the AuthUiState is kept in the state slot and is
     * read only by the per-post item content.
     */
    constructor(
        context: FeedUiState,
        items: List<*>,
        callback: NavigateAction,
        state: AuthUiState,
        viewModel: FeedViewModel
    ) : this(2, context, state, items, callback, viewModel)

    /**
     * The caller picks the mode, so each Any? argument must already hold the type that mode's
     * branch casts it to.
     */
    constructor(
        context: Any?,
        state: Any?,
        items: AuthViewModel,
        callback: Any?,
        viewModel: Any?,
        mode: Int
    ) : this(mode, context, state, items, callback, viewModel)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = when (mode) {
        0 -> {
            val focusManager = context as FocusManagerRef
            val uiState = state as AuthUiState
            val authViewModel = items as AuthViewModel
            val emailOrPhoneState = callback as MutableState<Any?>
            val passwordState = viewModel as MutableState<Any?>
            // Clears the current focus
            (focusManager as androidx.compose.ui.focus.b_2).a(8, false, true)
            // Submits only when both fields hold non-blank text and no request is running. A
            // password of spaces, or a press while isLoading is true, launches nothing, so
            // repeated key presses cannot start overlapping logins.
            if (!StringUtils.isBlank(emailOrPhoneState.value as String) && !StringUtils.isBlank(passwordState.value as String) && !uiState.isLoading) {
                authViewModel.clearError()
                CoroutineLauncher.launch(authViewModel.viewModelScope, null, null, LoginCoroutine(authViewModel, emailOrPhoneState.value as String, passwordState.value as String, null), 3)
            }
            // The keyboard branch returns Unit to satisfy the Function1 result.
            Unit
        }

        1 -> {
            val owner = context as LifecycleOwner
            val appLockViewModel = state as AppLockViewModel
            val authViewModel = items as AuthViewModel
            val coroutineScope = callback as CoroutineScope
            val minVersionCheck = viewModel as VersionCheckRepository
            // The CoroutineScope slot must also be a CoroutineScope2, or this cast throws before
            // the observer is added.
            val observer = LifecycleEventHandler(appLockViewModel, authViewModel, coroutineScope as CoroutineScope2, minVersionCheck, 0)
            owner.lifecycle.addObserver(observer)
            // The disposer gets the same owner and observer, so whoever disposes the effect can
            // detach exactly what was attached here.
            ObserverDisposer(owner, observer, 2)
        }

        else -> {
            val listScope = p1 as LazyListIntervalScope
            val postsState = context as FeedUiState
            val displayPosts = items as List<*>
            val onPostClick = callback as NavigateAction
            val feedViewModel = viewModel as FeedViewModel

            val isSearchActive = postsState.isSearchActive

            // The header item is skipped only while search is active with a blank query. With
            // search off it is always added, and an active search with a non-blank query adds it
            // too.
            if (!isSearchActive || !StringUtils.isBlank(postsState.searchQuery)) {
                listScope.addItem(ComposableLambda(true, -1226905822, MessagesLoadedAction(postsState, 8, onPostClick)))
            }

            val contentList = displayPosts
            // Adds one item per post after the header, with the item count taken from the list
            // size, keys from the mapper and content types from the same list.
            listScope.addItemRange(
                contentList.size,
                IndexedItemInvoker(ChannelItemKeyMapper(19), contentList, 14),
                IndexedContentType(16, contentList),
                ComposableLambda(true, -632812321, FeedItemContent(contentList, state as AuthUiState, onPostClick, feedViewModel, 1))
            )

            // The load-more item appears only when more pages exist and no search is active, so a
            // search result never pages.
            if (postsState.hasMore && !isSearchActive) {
                listScope.addItem(ComposableLambda(true, -1842553333, InitChunkedRequest(2, feedViewModel)))
            }

            // The fixed slot is always appended last, after any load-more item.
            listScope.addItem(ScreenSlots.secondSlot)
            Unit
        }
    }
}
