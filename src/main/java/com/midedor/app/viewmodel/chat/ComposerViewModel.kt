package com.midedor.app.viewmodel.chat

import androidx.lifecycle.SavedStateHandle
import com.midedor.app.viewmodel.MentionSuggestion
import com.midedor.shared.chat.store.ChatAction
import com.midedor.shared.chat.store.ChatStore
import com.midedor.shared.domain.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Sub-ViewModel for the writing modes around the composer:
 *
 *  - Reply mode
 *  - Edit mode
 *  - Forward mode
 *  - Mention autocomplete
 *  - Message-level actions (react, delete, pin, read-by list)
 *  - Hashtag filter
 *  - Typing indicator
 *
 * All dispatch actions to the shared [ChatStore]. The typing-stop timer runs
 * in the [kotlinx.coroutines.CoroutineScope] passed in by the caller.
 */
class ComposerViewModel(
    private val store: ChatStore,
    private val scope: CoroutineScope,
    private val savedStateHandle: SavedStateHandle,
) {

    companion object {
        private const val KEY_REPLY_TO_MESSAGE_ID = "replyToMessageId"
    }

    private var typingStopJob: Job? = null
    private var isTypingActive = false

    /** Receives the current mention suggestions and whether they should be shown. */
    var onMentionSuggestionsChanged: ((List<MentionSuggestion>, Boolean) -> Unit)? = null

    // ────────────────── Typing indicator ──────────────────

    /**
     * Broadcasts the typing indicator and schedules an automatic stop
     * after 3 seconds without another call.
     */
    fun startTyping() {
        val channelId = store.state.value.channelId ?: return
        // StartTyping is dispatched once per burst of calls. Later calls only restart the timer.
        if (!isTypingActive) {
            isTypingActive = true
            store.dispatch(ChatAction.StartTyping(channelId))
        }
        // The earlier timer is cancelled so the 3 seconds count from the latest call.
        typingStopJob?.cancel()
        typingStopJob = scope.launch {
            kotlinx.coroutines.delay(3_000)
            doStopTyping()
        }
    }

    /** Explicitly stops the typing indicator. */
    fun stopTyping() {
        typingStopJob?.cancel()
        doStopTyping()
    }

    private fun doStopTyping() {
        // This guard lets the timer and stopTyping both reach here while StopTyping is dispatched
        // at most once.
        if (!isTypingActive) return
        isTypingActive = false
        // The channel is read again at stop time. If it is now null, the flag still resets but
        // nothing is dispatched.
        store.state.value.channelId?.let { channelId ->
            store.dispatch(ChatAction.StopTyping(channelId))
        }
    }

    // ────────────────── Reply mode ──────────────────

    fun setReplyingTo(message: Message) {
        // Only the message id is saved, not the whole message.
        savedStateHandle.set(KEY_REPLY_TO_MESSAGE_ID, message.id)
        store.dispatch(ChatAction.SetReplyingTo(message))
    }

    fun clearReply() {
        savedStateHandle.set(KEY_REPLY_TO_MESSAGE_ID, null)
        store.dispatch(ChatAction.ClearReply)
    }

    // ────────────────── Edit mode ──────────────────

    fun startEditing(message: Message) {
        store.dispatch(ChatAction.BeginEdit(message))
    }

    fun cancelEditing() {
        store.dispatch(ChatAction.CancelEdit)
    }

    fun confirmEdit(newContent: String) {
        store.dispatch(ChatAction.ConfirmEdit(newContent))
    }

    // ────────────────── Forward mode ──────────────────

    fun startForwarding(message: Message) {
        store.dispatch(ChatAction.StartForwarding(message))
    }

    fun cancelForwarding() {
        store.dispatch(ChatAction.CancelForwarding)
    }

    fun confirmForward(targetChannelId: String) {
        store.dispatch(ChatAction.ConfirmForward(targetChannelId))
    }

    // ────────────────── Mention autocomplete ──────────────────

    /**
     * Parses [text] at [cursorPosition] and updates the mention suggestions,
     * dismissing them when there is no mention query at the cursor.
     */
    fun updateMentionQuery(text: String, cursorPosition: Int) {
        val query = extractMentionQuery(text, cursorPosition)
        if (query == null) {
            // Dismiss is dispatched only while suggestions are shown, so typing outside a mention
            // sends no repeated actions.
            if (store.state.value.showMentionSuggestions) {
                store.dispatch(ChatAction.DismissMentionSuggestions)
            }
            return
        }
        // Messages serve as a proxy for the member list: gather unique senders
        // other than the current user.
        val currentUserId = store.state.value.currentUserId
        // Order follows the message list. For each sender the first message supplies the name and
        // avatar.
        val knownMembers = store.state.value.messages
            .filter { it.senderId != currentUserId }
            .distinctBy { it.senderId }
            .map { m ->
                MentionSuggestion(
                    m.senderId,
                    m.senderName,
                    m.senderAvatarUrl,
                )
            }

        val lc = query.lowercase()
        // An empty query, a bare "@", shows the first five members unfiltered.
        val suggestions = if (lc.isEmpty()) knownMembers.take(5)
                          else knownMembers.filter { it.name.lowercase().contains(lc) }.take(5)

        // Suggestions go through the callback, not the store. The visibility flag is false
        // whenever the filtered list is empty.
        onMentionSuggestionsChanged?.invoke(suggestions, suggestions.isNotEmpty())
    }

    fun dismissMentionSuggestions() {
        store.dispatch(ChatAction.DismissMentionSuggestions)
    }

    // ────────────────── Message-level actions ──────────────────

    fun reactToMessage(messageId: String, emoji: String) {
        store.dispatch(ChatAction.AddReaction(messageId, emoji))
    }

    fun unreactToMessage(messageId: String, emoji: String) {
        store.dispatch(ChatAction.RemoveReaction(messageId, emoji))
    }

    fun deleteMessage(messageId: String) {
        store.dispatch(ChatAction.DeleteMessage(messageId))
    }

    fun pinMessage(messageId: String) {
        store.dispatch(ChatAction.PinMessage(messageId))
    }

    fun unpinMessage(messageId: String) {
        store.dispatch(ChatAction.UnpinMessage(messageId))
    }

    fun openReadByList(messageId: String) {
        store.dispatch(ChatAction.OpenReadByList(messageId))
    }

    fun closeReadByList() {
        store.dispatch(ChatAction.CloseReadByList)
    }

    // ────────────────── Hashtag filter ──────────────────

    fun filterByHashtag(tag: String) {
        store.dispatch(ChatAction.FilterByHashtag(tag))
    }

    fun clearHashtagFilter() {
        // A null tag means no hashtag filter.
        store.dispatch(ChatAction.FilterByHashtag(null))
    }

    // ────────────────── Lifecycle ──────────────────

    fun release() {
        // Cancelling the timer keeps it from running after release.
        typingStopJob?.cancel()
        onMentionSuggestionsChanged = null
    }

    // ────────────────── Private helpers ──────────────────

    private fun extractMentionQuery(text: String, cursorPosition: Int): String? {
        // A cursor at 0 or past the end of the text means there is no mention query.
        if (cursorPosition <= 0 || cursorPosition > text.length) return null
        val before = text.substring(0, cursorPosition)
        val atIdx = before.lastIndexOf('@')
        if (atIdx < 0) return null
        // The '@' must start the text or follow whitespace, so for "mail a@b" with the cursor at
        // the end this returns null and no suggestions appear.
        if (atIdx > 0 && !before[atIdx - 1].isWhitespace()) return null
        val query = before.substring(atIdx + 1)
        // Only a plain space ends the query. For "hi @an" with cursor 6 this returns "an", and for
        // a bare "@" it returns "".
        return if (!query.contains(' ')) query else null
    }
}
