/*
 * Requests at most 50 messages with the given hashtag for one channel through ChatApi and shows
 * them in a modal bottom sheet. The three state values and the loading effect are all keyed on
 * channelId and tag, so a new pair starts from a fresh loading state and triggers a new request. A
 * spinner shows while the request runs. Afterwards the sheet shows the error, an empty notice, or
 * a scrollable list whose taps report message ids.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.shared.data.api.ChatApi
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.domain.model.Message
import org.koin.compose.koinInject

/**
 * Bottom sheet listing this channel's messages carrying [tag], loaded from the server. Tapping a
 * message calls [onMessageClick] with its id; the sheet stays open until [onDismiss].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HashtagMessagesSheet(
    channelId: String,
    tag: String,
    onMessageClick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // ChatApi is resolved from Koin, so a ChatApi binding must be registered for this composable
    // to work.
    val chatApi = koinInject<ChatApi>()
    val colors = CalmSpeechTheme.colors
    // Starting as true makes the first frame show the spinner, not the empty text, before the
    // request has run.
    var isLoading by remember(channelId, tag) { mutableStateOf(true) }
    var errorMessage by remember(channelId, tag) { mutableStateOf<String?>(null) }
    var messages by remember(channelId, tag) { mutableStateOf<List<Message>>(emptyList()) }

    // The effect restarts, cancelling any request still running, whenever channelId or tag
    // changes; leaving composition cancels it as well.
    LaunchedEffect(channelId, tag) {
        isLoading = true
        // A previous error is cleared before the request, so a retry does not keep showing it.
        errorMessage = null
        try {
            messages = chatApi.getMessages(channelId = channelId, limit = 50, hashtag = tag)
                .data.map { it.toDomain() }
        } catch (e: Exception) {
            // Any Exception, from the call or from the mapping, leaves messages unchanged and
            // shows one fixed text. The exception itself is never displayed.
            errorMessage = "Не удалось загрузить сообщения"
        }
        // This runs after both success and failure, so the spinner ends either way once the
        // request returns.
        isLoading = false
    }

    // onDismissRequest only forwards to onDismiss, and the sheet stays on screen until the caller
    // stops composing it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colors.surface,
    ) {
        Column(modifier = Modifier.fillMaxWidth().testTag("hashtag_sheet")) {
            Text(
                text = "#$tag",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            HorizontalDivider(color = colors.border.copy(alpha = 0.4f))
            Spacer(modifier = Modifier.height(4.dp))

            // Loading comes first, then the error, then the empty text, then the list.
            val error = errorMessage
            when {
                isLoading -> Box(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = colors.primary)
                }
                // error is a local copy of the delegated errorMessage. A delegated property cannot
                // be smart-cast, so the copy lets this branch pass it as a non-null String.
                error != null -> Text(
                    text = error,
                    modifier = Modifier.padding(20.dp),
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
                messages.isEmpty() -> Text(
                    text = "Нет сообщений с #$tag",
                    modifier = Modifier.padding(20.dp),
                    color = colors.textSecondary,
                    fontSize = 14.sp,
                )
                else -> LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                    // Message ids serve as keys, so they must be unique within the result, because
                    // a lazy list rejects duplicate keys.
                    items(messages, key = { it.id }) { message ->
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clickable { onMessageClick(message.id) }
                                .padding(horizontal = 20.dp, vertical = 12.dp)
                        ) {
                            Text(
                                text = message.senderName,
                                color = colors.textPrimary,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(2.dp))
                            // Null content is treated as empty, so it also gets the media label
                            // below.
                            val content = message.content ?: ""
                            // Blank content shows a fixed media label instead of an empty line.
                            Text(
                                text = if (content.isBlank()) "📎 медиа" else content,
                                color = colors.textSecondary,
                                fontSize = 13.sp,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // Every row, the last included, is followed by a faint divider.
                        HorizontalDivider(color = colors.border.copy(alpha = 0.2f))
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
