/*
 * Three-argument suspend lambda whose one suspending call depends on kind. Kind 0 calls S_2.b on
 * its stored S_2 and returns Unit. Kind 1 calls CacheRepository.execute on the repository passed
 * as first argument and returns that call's result. invoke always starts a fresh instance with the
 * third argument as its continuation, and label 1 is the resume path after the single call.
 */
package app.datastore

import E1.S_2
import app.util.ComposeHelpers
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

// kind 0 finishes the data store after a flow error, kind 1 runs a cache repository step.
class ErrorRecoveryLambda : o6.h_2, Function3<Any?, Any?, Any?, Any?> {
    var label: Int = 0
    /**
     * Set only by the constructor used: the arity constructor gives 1 and the S_2 constructor
     * gives 0.
     */
    val kind: Int
    /**
     * An S_2 for kind 0 and a CacheRepository for kind 1, cast back by kind.
     */
    var target: Any? = null

    /**
     * target is left null here; invoke fills it with the repository after construction.
     */
    constructor(arity: Int, continuation: Continuation<*>?) : super(arity, continuation) {
        kind = 1
    }

    constructor(dataStore: S_2, continuation: Continuation<*>?) : super(3, continuation) {
        kind = 0
        target = dataStore
    }

    /**
     * The second argument is never read. Kind 0 also ignores the first, reusing its own target.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (kind) {
            0 -> ErrorRecoveryLambda(target as S_2, p3 as Continuation<*>?).invokeSuspend(Unit)
            else -> {
                val repo = p1 as CacheRepository
                val lambda = ErrorRecoveryLambda(3, p3 as Continuation<*>?)
                lambda.target = repo
                lambda.invokeSuspend(Unit)
            }
        }
    }

    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        return when (kind) {
            0 -> {
                if (label == 0) {
                    ComposeHelpers.throwIfFailure(result)
                    label = 1
                    if (S_2.b(target as S_2, this) == suspended) return suspended
                } else if (label == 1) {
                    ComposeHelpers.throwIfFailure(result)
                } else throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                Unit
            }
            else -> {
                // res starts as result, so on the label 1 resume the value execute completed with
                // is what gets returned.
                var res = result
                if (label == 0) {
                    ComposeHelpers.throwIfFailure(result)
                    val repo = target as CacheRepository
                    label = 1
                    res = CacheRepository.execute(repo, this)
                    if (res == suspended) return suspended
                } else if (label == 1) {
                    ComposeHelpers.throwIfFailure(result)
                } else throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                res
            }
        }
    }
}
