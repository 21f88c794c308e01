package app.chat.messages

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.delay

// scrolls to the original message, highlights it for two seconds, then clears the highlight
suspend fun scrollAndHighlightJob(listState: LazyListState, idx: Int, onHighlightReply: (String?) -> Unit, originalId: String) {
    listState.f(idx)
    onHighlightReply(originalId)
    // If the scope is cancelled during the delay, the clear below never runs and the highlight
    // stays set.
    delay(2000)
    onHighlightReply(null)
}
