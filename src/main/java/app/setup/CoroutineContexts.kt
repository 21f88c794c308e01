/*
 * Coroutine context helpers that merge a scope's context with an extra one, add
 * Dispatchers.Default when no interceptor is present, and find the undispatched completion that
 * must restore thread context. The fold steps come from DefinitionLambda, whose kind chooses what
 * each fold does.
 */
package app.setup

import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

object CoroutineContexts {
    // Merges two contexts; when either side is flagged, they are re-folded element by element first.
    fun mergeContexts(base: CoroutineContext, override: CoroutineContext, removeJob: Boolean): CoroutineContext {
        // Both flags are folded from false with kind 0; while both stay false, plus joins the
        // contexts and an override element replaces a base element with the same key.
        val baseHasJob = base.fold(false, DefinitionLambda(0)) as Boolean
        val overrideHasJob = override.fold(false, DefinitionLambda(0)) as Boolean
        if (!baseHasJob && !overrideHasJob) return base + override
        var overrideClean = override
        // Kinds 1 and 2 add each element back into an empty context, rebuilding it one element at
        // a time.
        val baseClean = base.fold(EmptyCoroutineContext, DefinitionLambda(1)) as CoroutineContext
        if (overrideHasJob) {
            overrideClean = overrideClean.fold(EmptyCoroutineContext, DefinitionLambda(2)) as CoroutineContext
        }
        return baseClean + overrideClean
    }

    fun withDefaultDispatcher(scope: CoroutineScope, context: CoroutineContext): CoroutineContext {
        val merged = mergeContexts(scope.coroutineContext, context, removeJob = true)
        // Example: a scope on Dispatchers.IO keeps IO, while a scope holding only a Job gains
        // Dispatchers.Default.
        return if (merged !== Dispatchers.Default && merged[ContinuationInterceptor] == null) {
            merged + Dispatchers.Default
        } else {
            merged
        }
    }

    // Walks the caller frames up to the first undispatched completion and hands it the context to restore.
    fun attachUndispatched(
        continuation: Continuation<*>,
        context: CoroutineContext,
        oldValue: Any?,
    ): UndispatchedCompletion? {
        if (continuation !is CoroutineStackFrame) return null

        var completion: UndispatchedCompletion? = null
        if (context[UndispatchedMarker] != null) {
            var frame: CoroutineStackFrame = continuation
            // The walk begins at the caller of continuation, so continuation itself is never
            // picked; it stops at a DispatchedCompletion, at the top of the chain, or at the first
            // UndispatchedCompletion.
            while (frame !is DispatchedCompletion) {
                frame = frame.callerFrame ?: break
                if (frame is UndispatchedCompletion) {
                    completion = frame
                    break
                }
            }
            completion?.saveThreadContext(context, oldValue)
            return completion
        }
        // Without UndispatchedMarker in the context, nothing is saved and null is returned.
        return completion
    }
}
