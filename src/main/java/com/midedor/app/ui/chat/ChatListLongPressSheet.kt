package com.midedor.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.midedor.app.ui.theme.CalmSpeechTheme

/**
 * Bottom sheet for long-press actions on a chat list item.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListLongPressSheet(
    channelId: String,
    channelName: String,
    isMuted: Boolean,
    onToggleMute: () -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping
    // halfway, which suits a sheet holding only a header and one action.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Surface, text, border and tint colors come from CalmSpeechTheme; only typography is taken
    // from MaterialTheme.
    val colors = CalmSpeechTheme.colors

    // A swipe down or a tap on the scrim calls onDismiss; the caller must then stop composing this
    // sheet to hide it.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.surface,
    ) {
        Column(modifier = Modifier.padding(bottom = 24.dp)) {
            // Channel name header
            Text(
                text = channelName,
                color = colors.textSecondary,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )

            // The border color at 40% opacity gives a soft line between the header and the action.
            HorizontalDivider(color = colors.border.copy(alpha = 0.4f))

            // The row names the action a tap will perform, not the current state: with isMuted
            // true it offers to turn notifications on with the bell icon, otherwise to turn them
            // off with the crossed-out bell.
            ListItem(
                headlineContent = {
                    Text(
                        text = if (isMuted) "Включить уведомления" else "Отключить уведомления",
                        color = colors.textPrimary,
                    )
                },
                leadingContent = {
                    Icon(
                        imageVector = if (isMuted) Icons.Filled.Notifications else Icons.Filled.NotificationsOff,
                        contentDescription = null,
                        tint = colors.primary,
                    )
                },
                modifier = Modifier.clickable {
                    // The mute change reaches the caller before the close request; the sheet never
                    // flips isMuted itself, so the caller must pass the new value.
                    onToggleMute()
                    onDismiss()
                },
                colors = ListItemDefaults.colors(containerColor = colors.surface),
            )
        }
    }
}
