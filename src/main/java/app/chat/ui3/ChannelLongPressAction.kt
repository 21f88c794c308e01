package app.chat.ui3

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.midedor.shared.domain.model.Channel

/**
 * Long press on a channel: haptic feedback, then remembers the pressed channel.
 */
class ChannelLongPressAction(
    private val haptic: HapticFeedback,
    private val channel: Channel,
    private val longPressedChannel: MutableState<Channel?>,
) : () -> Unit {
    /**
     * Each call vibrates, then stores this channel as the long-pressed one, replacing any channel
     * stored before.
     */
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        longPressedChannel.value = channel
    }
}
