/*
 * Scrolls to a message by id and highlights it. The id is looked up in the shared id-to-index map,
 * and the scroll-and-highlight job is launched in the given scope.
 */
package app.chat.messages

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.HashMap

class MessageHighlightHandler(private val messageIndexById: HashMap<String, Int>, private val coroutineScope: CoroutineScope, private val listState: LazyListState, private val onHighlightReply: (String?) -> Unit) : (String) -> Unit {
    override fun invoke(originalMessageId: String) {
        // An id missing from the map becomes -1, so no coroutine is launched and nothing scrolls.
        val idx = messageIndexById[originalMessageId] ?: -1
        if (idx >= 0) coroutineScope.launch {
            scrollAndHighlightJob(listState, idx, onHighlightReply, originalMessageId)
        }
    }
}
