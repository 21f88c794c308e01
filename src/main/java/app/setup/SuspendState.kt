/*
 * Holds the fields that a suspended delay call needs in order to resume, and re-enters
 * CoroutineLauncher.delay with itself when resumed.
 */
package app.setup

import coroutine.Continuation2
import kotlin.coroutines.Continuation
import kotlin.jvm.internal.Ref

// Continuation state of the suspending call to CoroutineLauncher.delay.
class SuspendState(completion: Continuation<Any>?) : Continuation2(completion as Continuation<Any?>?) {
    var ref: Ref.ObjectRef<*>? = null
    var block: Function2<*, *, *>? = null
    var result: Any? = null
    var label = 0
    override fun invokeSuspend(result: Any?) : Any? {
            this.result = result
            // The sign bit of label is set before re-entry; for example, a label of 1 becomes
            // -2147483647.
            label = label or Integer.MIN_VALUE
            return CoroutineLauncher.delay(0L, null, this)
        }
}
