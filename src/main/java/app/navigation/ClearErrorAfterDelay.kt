/*
 * Hides a pending in-app notification four seconds after it appears.
 */
package app.navigation

import androidx.compose.runtime.MutableState
import app.notification.InAppNotification
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

private class ClearErrorAfterDelay(
    private val pendingError: MutableState<InAppNotification?>
) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        // With nothing pending it returns at once and starts no timer.
        if (pendingError.value != null) {
            delay(4_000L)
            pendingError.value = null
        }
    }
}
