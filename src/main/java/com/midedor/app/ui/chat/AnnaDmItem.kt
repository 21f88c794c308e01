/*
 * Draws one fixed direct-message channel as a chat card with its muted state, a click that opens
 * it and a long press that marks it. invoke is the only method, and all its inputs come from the
 * constructor.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.midedor.shared.domain.model.Channel

private class AnnaDmItem(
    private val annaDm: Channel,
    private val mutedChannelIds: State<Set<String>>,
    private val onChannelClick: (String) -> Unit,
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val longPressedChannel: androidx.compose.runtime.MutableState<Channel?>,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        // The muted set is read inside the composable, so a change to mutedChannelIds recomposes
        // this card.
        val isDmMuted = mutedChannelIds.value.contains(annaDm.id)
        DmChannelCard(
            channel = annaDm,
            isDm = false,
            isMuted = isDmMuted,
            onClick = { onChannelClick(annaDm.id) },
            onLongPress = {
                haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
                longPressedChannel.value = annaDm
            },
        )
    }
}
