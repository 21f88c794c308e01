/*
 * Continuation that holds what retryWithBackoff keeps across suspensions: the block, a timestamp,
 * the phase, the attempt count and the flags. On resume it stores the delivered result and calls
 * retryWithBackoff again with itself as the continuation, so that call can read these saved
 * fields.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.auth2

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref

class RepositoryContinuation(
    private val repository: ChatRepositoryImpl,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var block: Function1<*, *>? = null
    var timestamp: Ref.LongRef? = null
    var phase: Int = 0
    var attempt: Int = 0
    var result: Result<Any?> = Result.success(null)
    var flags: Int = 0

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.result = `$result`
        // The sign bit tells retryWithBackoff that it is being resumed.
        flags = flags or Integer.MIN_VALUE
        return repository.retryWithBackoff(0, 0L, null, this)
    }
}
