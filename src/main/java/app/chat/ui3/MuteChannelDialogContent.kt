/*
 * Captures a channel's id, name, mute flag and two callbacks, and hands them unchanged to
 * ChannelDialog on each invocation.
 */
package app.chat.ui3

import androidx.compose.runtime.Composable

class MuteChannelDialogContent(
    private val channelId: String,
    private val channelName: String,
    private val isMuted: Boolean,
    private val onToggleMute: () -> Unit,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(): Unit = ChannelDialog(channelId, channelName, isMuted, onToggleMute, onDismiss)
}
