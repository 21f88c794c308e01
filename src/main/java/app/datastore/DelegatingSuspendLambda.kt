/*
 * Runs a SuspendAction as a one-argument suspend lambda. invoke makes a fresh copy bound to the
 * given continuation and starts it, and that copy calls the block with itself as continuation.
 * Label 1 is the resume path and returns whatever the block completes with.
 */
package app.datastore

import app.util.ComposeHelpers
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class DelegatingSuspendLambda(block: SuspendAction, continuation: Continuation<*>?) : o6.h_2(1, continuation), Function1<Any?, Any?> {
    var label: Int = 0
    /**
     * Stored as a function of a continuation; create casts it back to SuspendAction for the new
     * copy.
     */
    val block: Function1<Continuation<*>?, Any?> = block
    override fun create(continuation: Continuation<*>?): Continuation<*> = DelegatingSuspendLambda(block as SuspendAction, continuation)
    override fun invoke(value: Any?): Any? = (create(value as Continuation<*>?) as DelegatingSuspendLambda).invokeSuspend(Unit)
    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (label == 0) {
            ComposeHelpers.throwIfFailure(result)
            // label must be 1 before the call, so a suspended block resumes into the branch that
            // returns its result.
            label = 1
            val res = block.invoke(this)
            if (res == suspended) return suspended
            return res
        } else if (label == 1) {
            ComposeHelpers.throwIfFailure(result)
            return result
        } else throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
    }
}
