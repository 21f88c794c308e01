package app.media

import android.media.MediaRecorder
import app.state.AudioRecorder

/**
 * [MediaRecorder.OnInfoListener] registered for an [AudioRecorder]; info callbacks are ignored.
 */
internal class RecorderInfoListener(private val owner: AudioRecorder) : MediaRecorder.OnInfoListener {
    /**
     * Info events, including max-duration or max-filesize notices, are dropped without any effect
     * on `owner`.
     */
    override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
    }
}
