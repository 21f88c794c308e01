/*
 * Suspending block that requests one page of channels from the repository's api, passing the page
 * size limit and the key, and returns the page result unchanged. invoke creates a fresh instance
 * bound to the caller's continuation and runs it from label 0. When the request suspends, the
 * later resume goes to label 1, which rethrows a failure or returns the delivered value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.auth2

import app.ui.common.UiHelpers
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

class FetchLimitedLambda(
    private val repository: ChatRepositoryImpl,
    private val limit: Int,
    private val key: String,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {
    var label: Int = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        FetchLimitedLambda(repository, limit, key, completion as Continuation<Any?>) as Continuation<Unit>

    override fun invoke(completion: Continuation<Any?>): Any? =
        (create(completion) as FetchLimitedLambda).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        return when (this.label) {
            0 -> {
                UiHelpers.throwIfFailure(`$result`)
                this.label = 1
                // label is already 1 here, so a suspension followed by a resume never issues the
                // page request twice.
                val pageResult = repository.api.getChannelsPage(limit, key, this)
                if (pageResult === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                pageResult
            }
            1 -> {
                UiHelpers.throwIfFailure(`$result`)
                `$result`.getOrNull()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
