/*
 * Suspending block that asks the repository's api for the chat list and returns whatever that call
 * yields. invoke makes a fresh copy bound to the caller's continuation and runs it from label 0.
 * If listChats suspends, the later resume enters label 1, which rethrows a failed result or
 * returns the delivered value.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.auth2

import app.ui.common.UiHelpers
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

class FetchAllLambda(
    private val repository: ChatRepositoryImpl,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Any?>, Any?> {
    var label: Int = 0

    override fun create(completion: Continuation<*>): Continuation<Unit> =
        FetchAllLambda(repository, completion as Continuation<Any?>) as Continuation<Unit>

    override fun invoke(completion: Continuation<Any?>): Any? =
        (create(completion) as FetchAllLambda).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        return when (this.label) {
            0 -> {
                UiHelpers.throwIfFailure(`$result`)
                this.label = 1
                val result = repository.api.listChats(this)
                // Returning the suspend marker hands control back to the caller. label was set to
                // 1 first, so the resume takes the second branch and never repeats the request.
                if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                result
            }
            1 -> {
                UiHelpers.throwIfFailure(`$result`)
                `$result`.getOrNull()
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
    }
}
