/*
 * Acts as the body of a Compose disposable effect that ties a chat room view model to a lifecycle
 * owner. The constructor's argument order picks the mode: owner first gives kind 0, view model
 * first gives kind 1. Kind 0 adds an observer that forwards start and stop events, and kind 1
 * passes the owner to the view model. Each mode returns an onDispose that undoes its own setup, so
 * nothing stays registered after the effect leaves composition.
 */
package app.chat.ui3

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import app.chat.ChatRoomViewModel

class LifecycleEffect private constructor(
    val kind: Int,
    val vm: ChatRoomViewModel?,
    val lifecycleOwner: LifecycleOwner,
) : (DisposableEffectScope) -> DisposableEffectResult {

    constructor(vm: ChatRoomViewModel?, lifecycleOwner: LifecycleOwner) : this(1, vm, lifecycleOwner)

    constructor(lifecycleOwner: LifecycleOwner, vm: ChatRoomViewModel) : this(0, vm, lifecycleOwner)

    override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult = when (kind) {
        0 -> {
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> vm?.onStart()
                    // A null view model makes both events no-ops, but the observer is still added
                    // and later removed.
                    Lifecycle.Event.ON_STOP -> vm?.onStop()
                    else -> Unit
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            disposableEffectScope.onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        else -> {
            vm?.attachLifecycle(lifecycleOwner)
            disposableEffectScope.onDispose { vm?.detachLifecycle() }
        }
    }
}
