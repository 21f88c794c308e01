/*
 * Suspending block that refreshes messages for one key through the repository, leaving the other
 * three refresh arguments null, and hands back a Result. invoke creates a new instance for the
 * caller's continuation and starts it at label 0. If refreshMessages finishes without suspending,
 * its value is wrapped in a successful Result. If it suspends, label 1 handles the resume.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.auth2

import app.ui.common.UiHelpers
import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

class RefreshLambda(
    private val repository: ChatRepositoryImpl,
    private val key: String,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {
    var label: Int = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        RefreshLambda(repository, key, completion as Continuation<Any?>) as Continuation<Unit>

    override fun invoke(completion: Continuation<Any?>): Any? =
        (create(completion) as RefreshLambda).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        return when (this.label) {
            0 -> {
                UiHelpers.throwIfFailure(`$result`)
                this.label = 1
                val refreshResult = repository.refreshMessages(key, null, null, null, this)
                if (refreshResult === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                Result.success(refreshResult)
            }
            1 -> {
                // A failed resume is thrown here rather than returned as a failed Result.
                UiHelpers.throwIfFailure(`$result`)
                // The resumed value is already a Result; it is passed on as it is.
                `$result`.getOrNull() as Result<*>
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
