/*
 * Runs suspendBlock with the given scope and target, suspending until it finishes and discarding
 * its result.
 */
package app.state

import kotlinx.coroutines.CoroutineScope

@Suppress("UNUSED")
suspend fun suspendingEffect(scope: CoroutineScope, target: FetchPostsContinuation, suspendBlock: suspend (CoroutineScope, FetchPostsContinuation) -> Any?) {
    suspendBlock(scope, target)
}
