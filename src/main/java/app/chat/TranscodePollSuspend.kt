package app.chat

import app.chat2.RefreshOnResume
import app.log.EventLog
import com.midedor.shared.domain.model.MediaStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Refreshes the channel every 5 s until no message is still transcoding, for at most 24 rounds.
private suspend fun transcodePoll(viewModel: ChatViewModel, scope: CoroutineScope) {
    var rounds = 0
    if (scope.isActive) {
        // Every round is preceded by a 5 s wait, so 24 rounds span about 120 s.
        delay(5_000)
        while (scope.isActive && rounds < 24) {
            rounds++
            val s = viewModel.chatState.stateHolder.value
            s.channelId?.let { viewModel.chatState.send(RefreshOnResume(it)) }
            // Reads the state again after requesting the refresh.
            val processing = (viewModel.chatState.stateHolder.value).messages.any { it.mediaStatus == MediaStatus.PROCESSING }
            if (!processing) {
                EventLog.track("media_upload.transcode_poll_resolved", mapOf("rounds" to rounds))
                return
            }
            // Skips the trailing wait after the last round.
            if (!scope.isActive || rounds >= 24) break
            delay(5_000)
        }
    }
    // Logged when the 24-round cap is reached without the media resolving.
    if (rounds >= 24) {
        EventLog.trackWithLevel("media_upload.transcode_poll_timeout", "warn", mapOf("rounds" to rounds))
    }
}
