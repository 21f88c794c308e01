package app.media

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import app.log.EventLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * ExoPlayer [Player.Listener] that handles playback state changes for inline chat audio.
 *
 * Translates player state transitions into [ChatAudioPlayer] actions:
 *   - READY (3): start progress polling when a different message became ready
 *   - ENDED (4): reset state and release the player
 */
internal class ChatAudioPlayerListener(private val messageId: String, private val url: String) : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // READY also fires after seeks and rebuffering. The message id check keeps polling
            // from restarting each time.
            Player.STATE_READY -> {
                // cancel timeout guard once buffering completes
                ChatAudioPlayer.cancelTimeout()
                // only react when a different message became ready
                if (ChatAudioPlayer.currentMessageIdFlow.value != messageId) {
                    ChatAudioPlayer.pendingMessageIdFlow.value = null
                    ChatAudioPlayer.currentMessageIdFlow.value = messageId
                    ChatAudioPlayer.resetVolume()
                    // Start progress polling via PlaybackProgressLauncher.
                    if (!ChatAudioPlayer.scope.isActive) {
                        ChatAudioPlayer.scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
                    }
                    // This overwrites the stored job reference. Any earlier job is not cancelled
                    // here.
                    ChatAudioPlayer.refreshJob = ChatAudioPlayer.scope.launch {
                        PlaybackProgressLauncher().run()
                    }
                }
            }

            // IDs and volume are reset before `release`, so observers see idle state before the
            // player is gone.
            Player.STATE_ENDED -> {
                ChatAudioPlayer.cancelTimeout()
                ChatAudioPlayer.resetVolume()
                ChatAudioPlayer.currentMessageIdFlow.value = null
                ChatAudioPlayer.pendingMessageIdFlow.value = null
                ChatAudioPlayer.release()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Only the logcat line carries the URL. The event log gets just the error code and type.
        android.util.Log.e(
            "ChatAudioPlayer",
            "Play error: ${error.errorCodeName} url=$url",
            error
        )
        EventLog.writeEvent(
            "media.download_failed",
            "warn",
            mapOf("code" to error.errorCodeName, "type" to "voice")
        )
        // Recovery is delegated with this listener's message id, not the current one.
        ChatAudioPlayer.resumeOrSwitch(messageId)
    }
}
