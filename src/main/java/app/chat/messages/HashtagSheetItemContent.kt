/*
 * Draws one row of the hashtag list. For the index given by the lazy list it picks the message and
 * pairs it with a tap handler built from the stored scope, sheet state and callbacks. It then
 * renders the row through AttachmentInfo and adds a faint divider below.
 */
package app.chat.messages

import app.chat.ChatRoomActions
import app.chat.components.AttachmentInfo
import app.ui.screens.AppColors
import app.wire.dto.MessageDto
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable

internal class HashtagSheetItemContent(private val messages: List<MessageDto>, private val colors: AppColors, private val scope: M6.c_2, private val sheetState: SheetState, private val onMessageTap: ChatRoomActions, private val onDismiss: () -> Unit) {
    
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = messages[index]
        // this.scope is the stored field, because the bare name would refer to the LazyItemScope
        // parameter.
        val tapHandler = CompleteChunkedRequest(this.scope, sheetState, onMessageTap, message, onDismiss)
        AttachmentInfo(message, colors, tapHandler)
        HorizontalDivider(color = colors.divider.copy(alpha = 0.2f))
    }
}
