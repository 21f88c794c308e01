/*
 * A long-press callback tied to one channel that triggers LongPress haptic feedback and marks that
 * channel as pressed.
 */
package com.midedor.app.ui.chat

import com.midedor.shared.domain.model.Channel

internal class ChannelLongPressAction3(
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val channel: Channel,
    private val longPressedChannel: androidx.compose.runtime.MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
        // The write goes to Compose state, so UI reading longPressedChannel recomposes with this
        // channel.
        longPressedChannel.value = channel
    }
}
