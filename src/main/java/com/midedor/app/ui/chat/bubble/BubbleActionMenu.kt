/*
 * Shows a focusable popup of actions for one chat message, with its rows chosen from the message's
 * flags and from isOwn. Each row's click calls onDismiss first and then its own callback, so the
 * menu closes before the action runs. The two copy rows don't call back to the caller: they write
 * to the clipboard and show a toast themselves. Report and block rows appear only for other
 * people's messages, and only when a handler is passed in. The emoji picker at the end always
 * appears, and it sends the chosen emoji to onReactClick after dismissing.
 */
package com.midedor.app.ui.chat.bubble

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.midedor.app.ui.chat.MessageType
import com.midedor.app.ui.chat.MessageUiModel
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.CalmColors

/**
 * The popup never hides itself, so the caller must drop it from composition when onDismiss fires.
 * That happens on outside taps, on back presses and after every action.
 */
@Composable
fun BubbleActionMenuPopup(
    message: MessageUiModel,
    isOwn: Boolean,
    onDismiss: () -> Unit,
    onReplyClick: () -> Unit,
    onForwardClick: () -> Unit,
    onEditClick: () -> Unit,
    onPinClick: () -> Unit,
    onUnpinClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onReactClick: (String) -> Unit,
    onReportClick: (() -> Unit)? = null,
    onBlockUserClick: (() -> Unit)? = null
) {
    // The context is read here, during composition, because the click lambdas below run outside
    // composition, where LocalContext cannot be read.
    val context = LocalContext.current
    val colors = CalmSpeechTheme.colors
    // Own messages anchor the popup to the top-end corner of its parent, and other people's to the
    // top-start corner. focusable = true lets the popup take focus, so outside taps and back
    // presses reach onDismissRequest.
    Popup(
        alignment = if (isOwn) Alignment.TopEnd else Alignment.TopStart,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        // UI tests find the menu through this tag; the reply row is the only action row that has
        // one.
        Column(
            modifier = Modifier
                .testTag("action_menu_container")
                .clip(RoundedCornerShape(16.dp))
                .background(colors.surface)
                .padding(6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The reply row calls onDismiss before onReplyClick, so the reply flow starts with the
            // menu already closing.
            Row(
                modifier = Modifier
                    .testTag("action_menu_reply")
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onDismiss(); onReplyClick() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.Reply,
                    contentDescription = "Reply",
                    modifier = Modifier.size(14.dp),
                    tint = colors.textPrimary
                )
                Text(
                    text = "Ответить",
                    color = colors.textPrimary,
                    fontSize = 13.sp
                )
            }
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable {
                        // The lambda has already captured context and message, so the copy still
                        // works after onDismiss removes the popup.
                        onDismiss()
                        // The link is built from channelId and id. For example, channelId 7 and id
                        // 42 give a link ending in /chat/7#msg-42.
                        val link = "https://chat-app.example/chat/${message.channelId}#msg-${message.id}"
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // "Message link" is only the clip's label; the text that gets pasted is
                        // link.
                        clipboard.setPrimaryClip(ClipData.newPlainText("Message link", link))
                        Toast.makeText(context, "Ссылка скопирована", Toast.LENGTH_SHORT).show()
                    }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "🔗", fontSize = 14.sp)
                Text(text = "Копировать ссылку", color = colors.textPrimary, fontSize = 13.sp)
            }

            // Copy text is shown only to admins, and only on TEXT messages. Non-admins and other
            // message types never see this row.
            if (message.viewerIsAdmin && message.type == MessageType.TEXT) {
                val content = message.content
                // Blank or null content hides the row. For example, content of "   " gives no copy
                // option, so an empty string never reaches the clipboard.
                if (!content.isNullOrBlank()) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .clickable {
                                onDismiss()
                                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("Message text", message.content))
                                Toast.makeText(context, "Текст скопирован", Toast.LENGTH_SHORT).show()
                            }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(text = "📋", fontSize = 14.sp)
                        Text(text = "Копировать текст", color = colors.textPrimary, fontSize = 13.sp)
                    }
                }
            }

            // Forward is always offered, whatever the message type or ownership.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { onDismiss(); onForwardClick() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(text = "➡️", fontSize = 14.sp)
                Text(text = "Переслать", color = colors.textPrimary, fontSize = 13.sp)
            }
            // Edit is shown only when the message model allows it; this menu does no ownership
            // check of its own.
            if (message.canEdit) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onDismiss(); onEditClick() }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "✏️", fontSize = 14.sp)
                    Text(text = "Редактировать", color = colors.textPrimary, fontSize = 13.sp)
                }
            }
            // One row serves both pin and unpin. The label and the callback both depend on
            // isPinned. For example, isPinned true shows the unpin label and calls onUnpinClick,
            // while false calls onPinClick.
            if (message.canPin) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable {
                            onDismiss()
                            if (message.isPinned) onUnpinClick() else onPinClick()
                        }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "📌", fontSize = 14.sp)
                    Text(
                        text = if (message.isPinned) "Открепить" else "Закрепить",
                        color = colors.textPrimary,
                        fontSize = 13.sp
                    )
                }
            }
            // Delete, report and block use CalmColors.Error so they stand apart from the neutral
            // actions.
            if (message.canDelete) {
                // Delete follows canDelete alone, so it can also appear on other people's messages
                // when the model permits it.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onDismiss(); onDeleteClick() }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "🗑️", fontSize = 14.sp)
                    Text(text = "Удалить", color = CalmColors.Error, fontSize = 13.sp)
                }
            }
            // Passing null for onReportClick hides the row even on other people's messages, and
            // isOwn true hides it always. The smart cast lets onReportClick be called directly in
            // the lambda.
            if (!isOwn && onReportClick != null) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onDismiss(); onReportClick() }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "🚩", fontSize = 14.sp)
                    Text(text = "Пожаловаться", color = CalmColors.Error, fontSize = 13.sp)
                }
            }
            // Block follows the same rule as report: it needs both !isOwn and a non-null handler,
            // so callers can turn it on or off separately.
            if (!isOwn && onBlockUserClick != null) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onDismiss(); onBlockUserClick() }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(text = "🚫", fontSize = 14.sp)
                    Text(text = "Заблокировать пользователя", color = CalmColors.Error, fontSize = 13.sp)
                }
            }
            // The picker is the last item in the column and is always drawn. A selection dismisses
            // the menu before passing the emoji to onReactClick. The picker's own dismiss request
            // goes to the same onDismiss, so closing it also closes the whole menu.
            EmojiPickerPopup(
                onEmojiSelected = { emoji ->
                    onDismiss()
                    onReactClick(emoji)
                },
                onDismiss = onDismiss
            )
        }
    }
}
