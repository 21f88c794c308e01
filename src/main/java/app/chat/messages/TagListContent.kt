/*
 * Draws one of two composables from a list and a click callback stored as untyped values. invoke
 * casts both to the types that composable takes, so each caller must pair a kind with a matching
 * list and callback. The list element casts are unchecked and fail only when an element is used.
 */
package app.chat.messages

import app.chat.ChatRoomActions
import app.chat.ui3.ChatScreens
import app.chat.ui3.ChatUiHelpers
import app.wire.dto.MessageDto
import androidx.compose.runtime.Composable

// kind 0 shows suggestions; any other kind shows the pinned messages
internal class TagListContent(private val onClick: Function1<*, *>, private val toggle: Int, private val kind: Int, private val items: List<Any?>) {
    
    @Composable
    operator fun invoke() {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val customEmojis = items as List<CustomEmoji>
                @Suppress("UNCHECKED_CAST")
                ChatScreens.MentionSuggestions(customEmojis, onClick as (CustomEmoji) -> Unit)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val messages = items as List<MessageDto>
                ChatUiHelpers.PinnedMessagesBar(messages, onClick as ChatRoomActions)
            }
        }
    }
}
