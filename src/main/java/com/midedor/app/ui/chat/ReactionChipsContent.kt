/*
 * Emits one ReactionChip per entry in message.reactions into the caller's FlowRow, and routes each
 * tap to one of two callbacks with the chip's emoji.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.midedor.app.ui.chat.bubble.ReactionChip

// Tapping an own reaction removes it, any other reaction adds it.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ReactionChipsContent(
    message: MessageUiModel,
    onUnreactClick: (String) -> Unit,
    onReactClick: (String) -> Unit,
) {
    // Chips follow the list's order, and an empty list emits nothing.
    message.reactions.forEach { reaction ->
        ReactionChip(reaction) {
            if (reaction.isOwn) onUnreactClick(reaction.emoji) else onReactClick(reaction.emoji)
        }
    }
}
