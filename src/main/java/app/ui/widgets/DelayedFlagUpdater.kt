package app.ui.widgets

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/**
 * Shows the banner for two seconds when [connectedState] is true while [wasOnlineState] is still false,
 * then stores the current value of [connectedState] in [wasOnlineState].
 */
class DelayedFlagUpdater(
    private val wasOnlineState: MutableState<Boolean>,
    private val connectedState: State<Boolean>,
    private val bannerState: MutableState<Boolean>
) {
    suspend fun update() {
        val wasOffline = !wasOnlineState.value
        // The banner shows only when the stored value is false and the connection is now true.
        if (connectedState.value && wasOffline) {
            bannerState.value = true
            // If the coroutine is cancelled here, bannerState stays true and wasOnlineState is left
            // unchanged.
            delay(2000)
            bannerState.value = false
        }
        // This reads the value after the delay.
        wasOnlineState.value = connectedState.value
    }
}
