/*
 * Suspends until the wrapped deferred completes, then returns its value.
 */
package app.media

import kotlinx.coroutines.CompletableDeferred

class AwaitDeferredJob(private val deferred: CompletableDeferred<Any?>) {

    suspend fun run(): Any? = deferred.await()
}
