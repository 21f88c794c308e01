/*
 * Shows a modal bottom sheet listing the people who have read a message, using one of four states:
 * loading spinner, error text, empty placeholder or a scrollable list. The public composable gets
 * the readers and status flags from its caller and hands each row to a private item composable,
 * along with the theme colors it reads once. It keeps no state of its own, and closing the sheet
 * is only reported back through onDismiss.
 */
package com.midedor.app.ui.chat.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.midedor.app.ui.components.Avatar
import com.midedor.app.ui.components.AvatarSize
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.designsystem.CalmSpeechColors
import com.midedor.designsystem.CalmColors
import com.midedor.shared.domain.model.MessageReader

/**
 * Нижний лист со списком участников, которые прочитали сообщение.
 *
 * [isLoading] true — spinner пока идёт загрузка.
 * [errorMessage] не null (и [isLoading] = false) — показываем текст ошибки.
 * [readers] пуст — показываем заглушку «Пока никто не прочитал».
 * Иначе — показываем реальный список.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReadByListBottomSheet(
    readers: List<MessageReader>,
    isLoading: Boolean,
    errorMessage: String?,
    onDismiss: () -> Unit,
) {
    // The theme colors are read once here and passed into each row, so the rows do not look up the
    // theme themselves.
    val colors = CalmSpeechTheme.colors

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = colors.surface,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text(
                "Прочитали",
                color = colors.textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))

            // The branches are checked from top to bottom. Loading wins over an error, so when
            // isLoading is true and errorMessage is non-null only the spinner shows. An error also
            // hides any readers that were passed in.
            when {
                isLoading -> {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(24.dp),
                        color = colors.primary,
                    )
                }
                errorMessage != null -> {
                    Text(
                        text = errorMessage,
                        color = CalmColors.Error,
                        fontSize = 14.sp,
                    )
                }
                // This branch is reached only when loading has finished and there is no error, so
                // an empty list here means that nobody has read the message.
                readers.isEmpty() -> {
                    Text(
                        "Пока никто не прочитал",
                        color = colors.textSecondary,
                        fontSize = 14.sp,
                    )
                }
                else -> {
                    // The 400dp height cap makes a long list scroll inside the sheet instead of
                    // stretching the sheet past that height.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 400.dp),
                    ) {
                        items(readers) { reader ->
                            ReadByListItem(reader, colors)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReadByListItem(reader: MessageReader, colors: CalmSpeechColors) {
    // A null name falls back to the placeholder text. Both the avatar and the label below use this
    // resolved name, so they always match.
    val name = reader.name ?: "Пользователь"
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar gets the resolved name even when avatarUrl is null.
        Avatar(name = name, imageUrl = reader.avatarUrl, size = AvatarSize.SMALL)
        Spacer(Modifier.width(12.dp))
        Text(name, color = colors.textPrimary, fontSize = 15.sp)
    }
}
