/*
 * Private effect that sets isResumed true on ON_RESUME and false on any other event, removing its
 * observer on dispose.
 */
package app.ui.content

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

@Composable
private fun LifecycleResumeObserver(lifecycleOwner: LifecycleOwner, isResumed: MutableState<Boolean>) {
    // Keyed on Unit, so the observer is registered once per entry into composition; a different
    // lifecycleOwner passed on recomposition is not picked up.
    DisposableEffect(Unit) {
        val observer = LifecycleEventObserver { _, event: Lifecycle.Event ->
            isResumed.value = event == Lifecycle.Event.ON_RESUME
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}
