/*
 * A long-press handler for one channel card that gives haptic feedback and records the channel as
 * the pressed one.
 */
package com.midedor.app.ui.chat

import com.midedor.shared.domain.model.Channel

internal class ChannelLongPressAction10(
    private val haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    private val channel: Channel,
    private val longPressedChannel: androidx.compose.runtime.MutableState<Channel?>,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress)
        // Runs after the haptic call, so observers of longPressedChannel see the channel only once
        // the feedback has been requested.
        longPressedChannel.value = channel
    }
}
