/*
 * A single zero-argument function object that dispatches on an integer tag to one of many UI
 * actions, casting its two untyped payloads to whatever that branch needs. Each branch updates
 * Compose state, view-model state, shared preferences or navigation, or launches a coroutine on a
 * given scope. Only the branch for tag 16 returns a computed value, and every other branch ends at
 * the final return of Unit. Callers must pair each tag with payloads of the matching types,
 * because a mismatch fails with a ClassCastException only when the callback is invoked.
 */
package app.offlinecache.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.viewModelScope
import app.chat.AuthViewModel
import app.chat.ChatListViewModel
import app.chat.ChatRoomUiState
import app.chat.ChatRoomViewModel
import app.chat.ExitAndNavigate
import app.chat.FeedSortOrder
import app.chat.FeedUiState
import app.chat.FeedViewModel
import app.chat.MentionSuggestion
import app.chat.ProfileViewModel
import app.chat.ProfileViewModel2
import app.chat.SessionRevoker
import app.chat.ToggleSetItemContinuation
import app.chat.media.ChatEventChannel
import app.chat.messages.MessageEntry
import app.chat.messages.MessageListKt
import app.chat.ui3.DrainCoroutine
import app.chat.ui3.MessageUiModel
import app.chat.ui3.ReactionUiModel
import app.chat.ui3.ReplyQuote
import app.chat2.ChatEventSingleton
import app.chat2.SearchVisibilityEvent
import app.lazylist.ChatController
import app.navigation.NavTab
import app.nav.NavController
import app.notification.NavigationCallbacks
import app.report.ReportReason
import app.setup.CoroutineLauncher
import app.ui.screens.ThemeSettings
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.Post
import com.midedor.shared.domain.model.Session
import kotlinx.coroutines.CoroutineScope

/**
 * Shared UI callback; [kind] selects which action runs on [first] and [second].
 */
class ActionCallback(
    val first: Any?,
    val kind: Int,
    val second: Any?
) : () -> Any? {
    /**
     * Casts to generic types such as MutableState<Boolean> cannot be checked at runtime, so a
     * wrong type argument surfaces later, when the value is read, rather than at the cast itself.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Any tag outside 0 to 23, negatives included, falls into the else branch and is treated
        // as a report-reason selection.
        when (kind) {
            0 -> {
                (first as (ThemeSettings) -> Unit).invoke(second as ThemeSettings)
            }
            1 -> {
                val vm = first as ProfileViewModel
                val session = second as Session
                // The revocation runs on the view model's viewModelScope, so it is cancelled if
                // that view model is cleared before it finishes.
                CoroutineLauncher.launch(vm.viewModelScope, null, null, SessionRevoker(vm, session.id, null))
            }
            2 -> {
                (first as (NavTab) -> Unit).invoke(second as NavTab)
            }
            3 -> {
                val vm = first as AuthViewModel
                val context = second as Context
                val sessionManager = vm.sessionManager
                // Without a session manager nothing happens at all: there is no logout and no
                // navigation.
                if (sessionManager != null) {
                    CoroutineLauncher.launch(vm.viewModelScope, null, null, ExitAndNavigate(sessionManager, vm, context, null))
                }
            }
            4 -> {
                val visible = second as MutableState<Boolean>
                // The prompt is hidden first, and then the current time in epoch milliseconds is
                // stored; apply writes the preference asynchronously without blocking this call.
                visible.value = false
                (first as Context)
                    .getSharedPreferences("update_prompt_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putLong("lastUpdatePromptAt", System.currentTimeMillis())
                    .apply()
            }
            5 -> {
                val vm = first as AuthViewModel
                val navController = second as NavController
                // The state is marked logged in, with loading and error cleared, before
                // navigating, so the screen being left already reflects a finished login.
                vm.setState(vm.getState().copy(isLoading = false, showError = false, isLoggedIn = true))
                val b = NavigationCallbacks(7)
                navController.navigate("feed", b)
            }
            6 -> {
                val vm = first as ChatListViewModel
                val id = (second as Channel).id
                // Only the channel id is passed to the coroutine, not the Channel object.
                CoroutineLauncher.launch(vm.viewModelScope, null, null, ToggleSetItemContinuation(vm, id, null))
            }
            7 -> {
                // The event is sent first and the draft text bound to the second payload is
                // cleared afterwards; the cast fails if the typing controller's events object is
                // not a ChatEventChannel.
                val vm = first as ChatRoomViewModel
                (vm.typingController.events as ChatEventChannel).dispatch(ChatEventSingleton)
                (second as MutableState<String>).value = ""
            }
            8 -> {
                val vm = first as ChatRoomViewModel
                // The new flag is the inverse of the snapshot that was passed in, so
                // isSearchActive true dispatches SearchVisibilityEvent(false); a stale snapshot
                // would invert an outdated value.
                val value = !((second as ChatRoomUiState).isSearchActive)
                val httpClient = vm.httpClient
                (httpClient.events as ChatEventChannel).dispatch(SearchVisibilityEvent(value))
            }
            9 -> {
                val vm = first as ProfileViewModel2
                (second as MutableState<String?>).value = null
                // Both the locally held text and reportError in the view model are cleared.
                vm.setUiState(vm.getUiState().copy(reportError = null))
            }
            10 -> {
                // Draining runs on whichever scope is passed as the first payload.
                CoroutineLauncher.launch(first as CoroutineScope, null, null, DrainCoroutine(second as ChatController, null))
            }
            11 -> {
                (first as MutableState<Float>).value = 0f
                (second as MutableState<Boolean>).value = false
            }
            12 -> {
                // System messages never set the flag.
                if (!(first as MessageUiModel).isSystemMessage) {
                    (second as MutableState<Boolean>).value = true
                }
            }
            // When the quote has no messageId, the callback is not called.
            13 -> {
                (second as ReplyQuote).messageId?.let { messageId ->
                    (first as (String) -> Unit)(messageId)
                }
            }
            14 -> {
                val sending = second as MutableState<Boolean>
                // Acts as a double-tap guard. The flag is set before the callback runs, so every
                // later invoke, including a re-entrant one, does nothing until other code resets
                // the flag to false.
                if (!sending.value) {
                    sending.value = true
                    (first as (() -> Unit)).invoke()
                }
            }
            15 -> {
                // The flag is set only for reactions that have at least one user.
                if (!(first as ReactionUiModel).users.isEmpty()) {
                    (second as MutableState<Boolean>).value = true
                }
            }
            16 -> {
                val state = first as ChatController
                // Walks the messages from last to first and returns the first id whose entry key
                // is among the visible item keys and whose text does not start with "temp_". For
                // example, with [a, b, temp_c] and only a and temp_c visible, temp_c is skipped, b
                // is not visible, and a is returned. Null comes back when no message matches.
                val messages = second as State<*>

                // Id of the newest visible message that is not a temporary one, or null.
                return state.layoutInfo().visibleItems
                    .mapNotNull { it.item }
                    .toSet()
                    .let { visibleKeys ->
                        (messages.value as List<Message>)
                            .asReversed()
                            .firstOrNull { message ->
                                !message.id.toString().startsWith("temp_") && visibleKeys.contains(MessageListKt.entryKey(MessageEntry(message)))
                            }
                            ?.id
                    }
            }
            17 -> {
                (first as (MentionSuggestion) -> Unit).invoke(second as MentionSuggestion)
            }
            18 -> {
                (first as (String) -> Unit).invoke((second as Message).id.toString())
            }
            19 -> {
                val vm = first as FeedViewModel
                // Turning search off also cancels any running search job. The query and results
                // are then cleared in a second update, which re-reads the state so the first
                // update is not lost.
                val currentValue = (second as FeedUiState).isSearchActive
                val newValue = !currentValue
                vm.updateUiState(vm.getUiState().copy(isSearchActive = newValue))
                if (!newValue) {
                    vm.searchJob?.cancel(null)
                    vm.updateUiState(vm.getUiState().copy(searchQuery = "", searchResults = emptyList()))
                }
            }
            20 -> {
                // The chosen sort order and the closed menu are applied in a single state copy.
                val vm = first as FeedViewModel
                vm.updateUiState(
                    vm.getUiState().copy(
                        sortOrder = second as FeedSortOrder,
                        isSortMenuExpanded = false
                    )
                )
            }
            21 -> {
                val state = second as FeedUiState
                val onPostClick = first as (String) -> Unit
                // The priority order is the first methodology block in posts, then the first
                // pinned-posts entry, then the first post flagged pinned; if none exists, nothing
                // is opened.
                val methodologyPost =
                    (state.posts as Iterable<Post>).firstOrNull { it.isMethodologyBlock() }
                        ?: state.pinnedPosts.firstOrNull()
                        ?: (state.posts as Iterable<Post>).firstOrNull { it.pinned }

                if (methodologyPost != null) {
                    onPostClick(methodologyPost.id)
                }
            }
            22 -> {
                val vm = first as FeedViewModel
                val onBackClick = second as (() -> Unit)
                // The topic and tags are cleared before the back callback runs, so the feed is
                // unfiltered when it is shown again.
                vm.updateUiState(vm.getUiState().copy(selectedTopic = null, selectedTags = emptyList()))
                onBackClick.invoke()
            }
            // The like is toggled by the post's id only.
            23 -> {
                (first as FeedViewModel).toggleLike((second as Post).id)
            }
            else -> {
                val reason = first as ReportReason
                val selectedReason = second as MutableState<ReportReason?>
                // The selected reason replaces any earlier choice.
                selectedReason.value = reason
            }
        }
        // Every branch except 16 reaches this line and yields Unit.
        return Unit
    }
}
