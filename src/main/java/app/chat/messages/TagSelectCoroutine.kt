/*
 * Runs a sheet-state call, then passes the message id to onMessageTap, then calls onDismiss, in
 * that order.
 */
package app.chat.messages

import app.chat.ChatRoomActions
import app.wire.dto.MessageDto
import androidx.compose.material3.SheetState

internal suspend fun TagSelectCoroutine(sheetState: SheetState, onMessageTap: ChatRoomActions, message: MessageDto, onDismiss: () -> Unit) {
    sheetState.b()
    onMessageTap(message.id)
    onDismiss()
}
