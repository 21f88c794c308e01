/*
 * Draws the chat composer row: an attach button, a multiline text field, and then either a send
 * button or video and mic buttons, depending on whether there is anything to send. The parent owns
 * the message text and passes it in. Typing is reported back through onMessageTextChange together
 * with the cursor position, while a local TextFieldValue keeps the selection across
 * recompositions. When the parent replaces the text, for example by clearing it after a send, the
 * local value is resynced with the cursor at the end. Button taps are only forwarded to the
 * callbacks.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.app.ui.theme.CalmSpeechTheme

/**
 * onMessageTextChange receives the new text and the selection start. isOnline only changes the
 * send button's opacity. hasAttachment lets send appear even with blank text: with "   " and no
 * attachment, showSend is false and the video and mic buttons are shown.
 */
@Composable
fun ChatInputBar(
    messageText: String,
    onMessageTextChange: (String, Int) -> Unit,
    onSendClick: () -> Unit,
    onMicClick: () -> Unit,
    onCircleVideoClick: () -> Unit,
    onAttachClick: () -> Unit,
    isOnline: Boolean = true,
    hasAttachment: Boolean = false,
) {
    // Send-button variant — show send arrow when there's
    // text OR a pending attachment. When both text and attachment are empty,
    // show the mic + circle-video icons instead.
    val showSend = messageText.isNotBlank() || hasAttachment

    // The divider sits above the row, so a thin border line separates the bar from the content
    // above it.
    Column {
        HorizontalDivider(color = CalmSpeechTheme.colors.border)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(CalmSpeechTheme.colors.surface)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Attachment "+"
            InputActionButton(
                onClick = onAttachClick,
                modifier = Modifier.testTag("chat_attachment_button"),
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = "Прикрепить",
                    modifier = Modifier.size(20.dp),
                    tint = CalmSpeechTheme.colors.textSecondary,
                )
            }

            // Text input
            // We keep TextFieldValue internally to know the cursor, and sync from external value.
            var textFieldValue by androidx.compose.runtime.remember {
                // remember has no key, so messageText is read here only on first composition;
                // later values from the parent arrive through the LaunchedEffect below.
                androidx.compose.runtime.mutableStateOf(
                    androidx.compose.ui.text.input.TextFieldValue(messageText)
                )
            }
            
            // Sync from outside if it changes (e.g. after send)
            androidx.compose.runtime.LaunchedEffect(messageText) {
                // Comparing the text leaves the value untouched when the change came from the
                // user's own typing: the parent's messageText already matches, so the cursor and
                // selection the user set stay where they are.
                if (textFieldValue.text != messageText) {
                    // A replaced value always puts the cursor at the end. For example, if the
                    // parent sets "" after a send, the cursor goes to 0; if it sets "Hi", the
                    // selection becomes 2..2.
                    textFieldValue = androidx.compose.ui.text.input.TextFieldValue(
                        text = messageText,
                        selection = androidx.compose.ui.text.TextRange(messageText.length)
                    )
                }
            }

            // onValueChange writes the local state before calling back, so the field shows the
            // edit at once, before the parent's new messageText comes back. selection.start is the
            // caret for a collapsed selection, or the start of a selected range: selecting 1..3 of
            // "abcd" reports 1. weight(1f) gives the field all the width left beside the 36 dp
            // buttons, and with singleLine false it grows to 8 lines and then scrolls.
            TextField(
                value = textFieldValue,
                onValueChange = {
                    textFieldValue = it
                    onMessageTextChange(it.text, it.selection.start)
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("chat_composer_input"),
                placeholder = {
                    Text(
                        "Сообщение...",
                        color = CalmSpeechTheme.colors.placeholder,
                        fontSize = 14.sp,
                    )
                },
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.None,
                    capitalization = KeyboardCapitalization.Sentences,
                ),
                singleLine = false,
                maxLines = 8,
                shape = RoundedCornerShape(20.dp),
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = CalmSpeechTheme.colors.background,
                    unfocusedContainerColor = CalmSpeechTheme.colors.background,
                    cursorColor = CalmSpeechTheme.colors.primary,
                    focusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                    unfocusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                ),
            )

            // Circle-video + mic button OR send arrow
            if (showSend) {
                // The alpha step only dims this button to half opacity when isOnline is false;
                // clickable is attached either way, so onSendClick is still invoked while offline.
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .alpha(if (isOnline) 1f else 0.5f)
                        .clip(CircleShape)
                        .background(CalmSpeechTheme.colors.primary)
                        .testTag("chat_send_button")
                        .clickable(onClick = onSendClick),
                    contentAlignment = Alignment.Center,
                ) {
                    // An 18 dp white icon is centred on the primary-filled 36 dp circle.
                    Icon(
                        Icons.AutoMirrored.Filled.Send,
                        contentDescription = "Отправить",
                        modifier = Modifier.size(18.dp),
                        tint = androidx.compose.ui.graphics.Color.White,
                    )
                }
            } else {
                // Circle-video (camera icon)
                InputActionButton(onClick = onCircleVideoClick) {
                    // The video and mic buttons carry no test tags; only the attach button, the
                    // input and the send button are tagged.
                    Icon(
                        Icons.Default.Videocam,
                        contentDescription = "Записать кружок",
                        modifier = Modifier.size(20.dp),
                        tint = CalmSpeechTheme.colors.textSecondary,
                    )
                }
                // Mic button
                InputActionButton(onClick = onMicClick) {
                    Icon(
                        Icons.Default.Mic,
                        contentDescription = "Голосовое сообщение",
                        modifier = Modifier.size(20.dp),
                        tint = CalmSpeechTheme.colors.textSecondary,
                    )
                }
            }
        }
    }
}

/** Round 36 dp icon button of the input row. */
@Composable
private fun InputActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // clip comes before background and clickable, so the fill and the ripple stay circular.
    Box(
        modifier = modifier
            .size(36.dp)
            .clip(CircleShape)
            .background(CalmSpeechTheme.colors.background)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The caller's content is centred inside the 36 dp circle; every caller in this composer
        // passes a 20 dp Icon.
        content()
    }
}
