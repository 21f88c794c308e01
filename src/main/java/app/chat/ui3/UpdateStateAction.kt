/*
 * Performs at most one write to a single shared state holder, chosen by actionId when the callback
 * runs. Most ids store a fixed true, false or null. Id 7 cycles a VideoPlaybackState, 8 and 11
 * flip a Boolean, and 15 resets debug logging and request statistics before incrementing a number.
 * Any other id rewrites a non-empty String. Each branch casts the held value, so the holder must
 * already contain the type that branch expects.
 */
package app.chat.ui3

import app.dispatch.DispatchTask
import app.log.DebugLog
import app.log.RequestStats
import app.media.ui.VideoPlaybackState
import android.os.Handler

/**
 * Runs one of several updates of [stateHolder], chosen by [actionId].
 */
class UpdateStateAction(@JvmField val stateHolder: W.e0_2, @JvmField val actionId: Int) : Function0<Unit> {
    override fun invoke() {
        when (actionId) {
            0 -> {
                val quickReactions = ReactionPicker.quickReactions
                stateHolder.setValue(true)
            }
            // Fixed-value ids are idempotent: running the same one twice leaves the same value.
            1 -> stateHolder.setValue(true)
            2 -> stateHolder.setValue(true)
            3 -> stateHolder.setValue(false)
            4 -> stateHolder.setValue(false)
            5 -> stateHolder.setValue(true)
            6 -> stateHolder.setValue(false)
            7 -> {
                // Ordinal 0 becomes PlayingMuted, 1 becomes PlayingUnmuted and 2 becomes Idle; any
                // higher ordinal throws NoWhenBranchMatchedException.
                stateHolder.setValue(when ((stateHolder.getValue() as VideoPlaybackState).ordinal) {
                    0 -> VideoPlaybackState.PlayingMuted
                    1 -> VideoPlaybackState.PlayingUnmuted
                    2 -> VideoPlaybackState.Idle
                    else -> throw NoWhenBranchMatchedException()
                })
            }
            8 -> stateHolder.setValue(!(stateHolder.getValue() as Boolean))
            // Ids 9, 10 and 16 store null, so the holder must accept a nullable value.
            9 -> stateHolder.setValue(null)
            10 -> stateHolder.setValue(null)
            11 -> stateHolder.setValue(!(stateHolder.getValue() as Boolean))
            12 -> stateHolder.setValue(true)
            13 -> stateHolder.setValue(false)
            14 -> stateHolder.setValue(false)
            15 -> {
                // Clears the debug log, resets all request counters and bumps the refresh token.
                synchronized(DebugLog.lock) {
                    DebugLog.entries.clear()
                }
                // A flush task is posted only when a crash log file is set, and flushHandler must
                // then hold an android.os.Handler.
                if (DebugLog.crashLogFile != null) {
                    (DebugLog.flushHandler.value as Handler).post(DispatchTask(4))
                }
                RequestStats.ok2xx.set(0)
                RequestStats.client4xx.set(0)
                RequestStats.server5xx.set(0)
                RequestStats.transportErrors.set(0)
                RequestStats.imageOk.set(0)
                RequestStats.imageFailed.set(0)
                RequestStats.webSocketReconnects.set(0)
                RequestStats.uploadsOk.set(0)
                RequestStats.uploadsFailed.set(0)
                RequestStats.downloadedBytes.set(0L)
                RequestStats.feedRenderTotalMs.set(0)
                RequestStats.feedRenderCount.set(0)
                RequestStats.mediaGateOpen.set(0)
                RequestStats.mediaGateTotal.set(0)
                // Example: a held 5 becomes 6. The result is stored as an Int whatever Number type
                // was held.
                stateHolder.setValue((stateHolder.getValue() as Number).toInt() + 1)
            }
            16 -> stateHolder.setValue(null)
            17 -> stateHolder.setValue(true)
            18 -> stateHolder.setValue(false)
            19 -> stateHolder.setValue(true)
            20 -> stateHolder.setValue(false)
            21 -> stateHolder.setValue(true)
            22 -> stateHolder.setValue(false)
            23 -> stateHolder.setValue(false)
            24 -> stateHolder.setValue(false)
            25 -> stateHolder.setValue(false)
            26 -> stateHolder.setValue(true)
            else -> if ((stateHolder.getValue() as String).length > 0) {
                stateHolder.setValue(E6.l_2.T0(stateHolder.getValue() as String))
            }
        }
    }
}
