/*
 * One two-argument callable runs one of three bodies chosen by kind: building the API client from
 * a Koin scope, reacting to chat text edits, or taking a media picker result. The captured arg0 to
 * arg2 mean different things in each branch, and every branch casts them, so whoever sets kind
 * must also supply matching types. Any kind other than 0 or 1 runs the media branch. The text
 * branch reads and updates state on the view model's inputHandler and its eventChannel.
 */
package app.di

import androidx.compose.runtime.MutableState
import app.api.ApiClient
import app.cache.queries.ModuleLambda
import app.chat.ChatRoomViewModel
import app.chat.MentionSuggestion
import app.chat.media.DelayedCallbackJob
import app.chat.media.ImageAttachment
import app.chat.messages.MediaPickerParams
import app.chat2.ChatEventSingleton
import app.chat2.StartTyping
import app.gallery2.GalleryMediaItem
import app.main.AppUtils
import tokenstorage.TokenStorage
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.core.scope.Scope

// Function2 unpacked from Kotlin lambdas; kind selects which body runs
class ChatActionConstants(@JvmField val arg0: Any?, @JvmField val arg1: Any?, @JvmField val arg2: Any?, @JvmField val kind: Int) :
    Function2<Any?, Any?, Any?> {

    /**
     * Koin definition of the API client.
     */
    constructor(
        lambda: ModuleLambda,
    ) : this(
        arg0 =  "https://chatapp.example" ,
        arg1 =  "1.0.211 (build 237)" ,
        arg2 =  lambda ,
        kind = 0,
    )

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? = when (kind) {
        // single { ApiClient(...) }
        0 -> {
            val scope = p1 as Scope
            val lambda = arg2 as ModuleLambda

            // TokenStorage is resolved from the scope each time this runs, and the module lambda
            // from arg2 is passed alongside it.
            ApiClient(scope.get<TokenStorage>(), lambda)
        }

        // text change: stores text and cursor, updates mention suggestions and typing status
        1 -> {
            val newText = p1 as String
            val cursorPosition = p2 as Int
            val chatRoomViewModel = arg0 as ChatRoomViewModel
            val messageTextState = arg1 as MutableState<String>
            val cursorPositionState = arg2 as MutableState<Int>
            messageTextState.value = newText
            cursorPositionState.value = cursorPosition
            val handler = chatRoomViewModel.inputHandler
            // mention query: text after the last '@' before the cursor, unless it contains a space
            val query: String? = if (cursorPosition > 0 && cursorPosition <= newText.length) {
                val beforeCursor = newText.substring(0, cursorPosition)
                val atIndex = beforeCursor.lastIndexOf('@')
                // The '@' must open the text or follow a character that AppUtils.isWhitespace
                // accepts, so "a@b" yields no query. For "hi @Jo" with cursor 6, atIndex is 3, the
                // space before it passes the check, and the query is "Jo".
                if (atIndex >= 0 && (atIndex <= 0 || AppUtils.isWhitespace(beforeCursor[atIndex - 1]))) {
                    val typed = beforeCursor.substring(atIndex + 1)
                    if (typed.contains(' ')) null else typed
                } else {
                    null
                }
            } else {
                null
            }
            val channel = handler.eventChannel
            if (query == null) {
                // The event goes out only while showMentions is set, so an edit with no query and
                // the list already hidden sends nothing.
                if (channel.state.value.showMentions) {
                    channel.dispatch(ChatEventSingleton)
                }
            } else {
                val currentUserId = channel.state.value.currentUserId
                // The candidates are senders other than the current user, one per senderId, in the
                // order their first message appears.
                val candidates = channel.state.value.messages
                    .filter { it.senderId != currentUserId }
                    .distinctBy { it.senderId }
                    .map { MentionSuggestion(it.senderId, it.senderName, it.senderAvatarUrl) }
                val lowerQuery = query.lowercase()
                // A bare "@" shows the first five candidates. Otherwise names are matched
                // case-insensitively by substring, also capped at five.
                val suggestions = if (lowerQuery.isEmpty()) {
                    candidates.take(5)
                } else {
                    candidates.filter { it.name.lowercase().contains(lowerQuery, false) }.take(5)
                }
                // The boolean tells the optional callback whether any suggestion exists.
                handler.onMentionSuggestions?.invoke(suggestions, !suggestions.isEmpty())
            }
            // For non-blank text, StartTyping is sent once until typingSent is cleared. Each edit
            // restarts the delayed job. Without a roomId, no typing event is sent.
            if (!newText.isBlank()) {
                val roomId = channel.state.value.roomId
                if (roomId != null) {
                    if (!handler.typingSent) {
                        handler.typingSent = true
                        channel.dispatch(StartTyping(roomId))
                    }
                    // Cancelling the old job before assigning the new one keeps only one delayed
                    // job alive.
                    handler.typingJob?.cancel()
                    // DelayedCallbackJob is a suspend lambda class, launched as the new typing job
                    handler.typingJob = handler.scope.launch(
                        block = DelayedCallbackJob(handler, null) as suspend CoroutineScope.() -> Unit
                    )
                }
            } else {
                // Blank text cancels any pending job and calls stopTyping directly.
                handler.typingJob?.cancel()
                handler.stopTyping()
            }
            Unit
        }

        // media picker result: closes the picker, attaches the first item and passes on the trimmed caption
        else -> {
            val items = p1 as List<GalleryMediaItem>
            val captionText = p2 as String
            val mediaPicker = arg0 as MediaPickerParams
            val onAttachCaption = arg1 as Function2<String, Int, Unit>
            val chatRoomViewModel = arg2 as ChatRoomViewModel
            // The picker closes first, whatever the result.
            mediaPicker.onVisibleChange.invoke(false)
            // Only the first item is attached. An empty list attaches nothing, but the caption is
            // still handled.
            val item = items.firstOrNull()
            if (item != null) {
                val isVideo = item.isVideo
                val uri = item.uri
                if (isVideo) {
                    // Videos go through attachVideo. Images are stored on the holder first, and
                    // then its listener is notified.
                    ChatRoomViewModel.attachVideo(chatRoomViewModel, uri)
                } else {
                    val holder = chatRoomViewModel.attachmentHolder
                    val attachment = ImageAttachment(uri)
                    holder.attachment = attachment
                    holder.onAttachmentChange?.invoke(attachment)
                }
            }
            // A caption of only whitespace is dropped. For " hi ", the callback gets "hi" and 2.
            val caption = captionText.trim()
            if (caption.length > 0) {
                onAttachCaption.invoke(caption, caption.length)
            }
            Unit
        }
    }
}
