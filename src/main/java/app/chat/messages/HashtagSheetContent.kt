/*
 * Renders the body of a bottom sheet that lists the messages carrying one hashtag. The caller owns
 * the loading, error and messages states, and reading their values here makes the sheet recompose
 * when the caller changes them. A bold header with the tag and a divider always show. Below them
 * comes exactly one of four things: a spinner, the error text, an empty-state line naming the tag,
 * or a height-capped list. LazyColumnContent builds that list's rows from the same messages state,
 * scope, sheet state and callbacks.
 */
package app.chat.messages

import app.chat.ChatRoomActions
import app.ui.screens.AppColors
import app.wire.dto.MessageDto
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.HashtagSheetContent(tag: String, colors: AppColors, loading: MutableState<Boolean>, errorMessage: MutableState<String?>, messages: MutableState<List<MessageDto>>, scope: M6.c_2, sheetState: SheetState, onMessageTap: ChatRoomActions, onDismiss: () -> Unit) {
    // The test tag lets UI tests locate the sheet, and this full-width column holds every state of
    // the sheet.
    Column(modifier = Modifier.fillMaxWidth(1.0f).testTag("hashtag_sheet")) {
        Text(
            text = "#$tag",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            color = colors.textPrimary,
            fontWeight = FontWeight.s,
            style = MaterialTheme.typography.g
        )
        HorizontalDivider(color = colors.divider.copy(alpha = 0.4f))
        Spacer(modifier = Modifier.height(4.dp))
        
        // Loading is checked first, so an old error or list stays hidden while a reload runs.
        // Error comes next, then emptiness.
        if (loading.value) {
            Box(modifier = Modifier.fillMaxWidth(1.0f).padding(32.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.accent)
            }
        } else {
            val error = errorMessage.value
            if (error != null) {
                Text(text = error, modifier = Modifier.padding(20.dp), color = colors.textSecondary, fontSize = 14.sp)
            } else {
                if (messages.value.isEmpty()) {
                    Text(text = "Нет сообщений с #$tag", modifier = Modifier.padding(20.dp), color = colors.textSecondary, fontSize = 14.sp)
                } else {
                    // The 480 dp cap keeps a long result list scrolling inside the sheet instead
                    // of growing it. The MutableState itself, not its value, is handed on, so the
                    // list is read when the lazy content is built.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(1.0f).heightIn(max = 480.dp),
                        content = LazyColumnContent(messages, colors, scope, sheetState, onMessageTap, onDismiss)
                    )
                }
            }
        }
        
        Spacer(modifier = Modifier.height(16.dp))
    }
}
