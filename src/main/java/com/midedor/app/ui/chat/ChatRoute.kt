/*
 * Shows the chat screen for a channel. It chooses a branch by reading the legacy-chat flag from
 * ChatFeatureFlags, using the current Android context.
 */
package com.midedor.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.app.viewmodel.chat.flag.ChatFeatureFlags

/**
 * Entry point composable для экрана чата.
 *
 * Routing в [ChatRoomScreen]; legacy-флаг читается один раз при первой композиции.
 */
@Composable
fun ChatRoute(
    channelId: String,
    chatRoomViewModel: ChatRoomViewModel,
    onBackClick: () -> Unit,
    onNavigateToPost: (String) -> Unit = {},
    scrollToMessageId: String? = null,
) {
    val context = LocalContext.current
    // remember has no keys, so the flag is read only on the first composition and kept across
    // recompositions. A changed flag takes effect only after ChatRoute leaves the composition and
    // enters it again.
    val useLegacy = remember { ChatFeatureFlags.useLegacyChat(context) }
    if (useLegacy) {
        ChatRoomScreen(
            channelId = channelId,
            chatRoomViewModel = chatRoomViewModel,
            onBackClick = onBackClick,
            onNavigateToPost = onNavigateToPost,
            scrollToMessageId = scrollToMessageId,
        )
        // Оба бранча роутят в ChatRoomScreen.
    } else {
        ChatRoomScreen(
            channelId = channelId,
            chatRoomViewModel = chatRoomViewModel,
            onBackClick = onBackClick,
            onNavigateToPost = onNavigateToPost,
            scrollToMessageId = scrollToMessageId,
        )
    }
}
