/*
 * Mirrors a lifecycle owner's resumed state into a Compose MutableState for as long as this effect
 * stays in composition.
 */
package app.ui.content

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@Composable
internal fun LifecycleResumeEffect(
    lifecycleOwner: LifecycleOwner,
    isResumed: MutableState<Boolean>
) {
    // Keyed on lifecycleOwner, so a new owner disposes the old observer and registers a fresh one.
    DisposableEffect(lifecycleOwner) {
        // True only after an ON_RESUME event, false after any other lifecycle event.
        val observer = LifecycleEventObserver { _, event: Lifecycle.Event ->
            isResumed.value = event == Lifecycle.Event.ON_RESUME
        }
        // A newly added observer is replayed events up to the current state, so an already-resumed
        // owner sets true at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            // Stops writes to isResumed after the effect leaves composition.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}
