/*
 * A ready-made long-press callback that buzzes the device and then publishes its channel through
 * longPressedChannel.
 */
package com.midedor.app.ui.chat

import com.midedor.shared.domain.model.Channel

internal class ChannelLongPressAction13(
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val channel: Channel,
    private val longPressedChannel: androidx.compose.runtime.MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
        // This overwrites any channel already stored, so only the most recent long press is kept.
        longPressedChannel.value = channel
    }
}
