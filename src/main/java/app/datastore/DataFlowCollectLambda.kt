/*
 * Suspend lambda that loads a StoreState and feeds it to a FlowCollector. It first hands
 * DataStoreLoadAction and the owner's c coroutine context to G6.A.y and inspects the loaded state.
 * A DataValueResult has its value emitted once; then a chained flow built from SendMediaAction,
 * QueryLambda, ReactionAction and ErrorRecoveryLambda is collected into the same collector. label
 * is the resume point, and collector and current carry values across each suspension.
 */
package app.datastore

import E1.S_2
import app.util.ComposeHelpers
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.flow.FlowCollector

class DataFlowCollectLambda(val owner: S_2, continuation: Continuation<*>?) : o6.h_2(2, continuation), Function2<Any?, Any?, Any?> {
    /**
     * Holds the DataValueResult while emit is suspended, so the label 2 branch can pass it to
     * ReactionAction.
     */
    var current: DataValueResult? = null
    var label: Int = 0
    /**
     * Holds the FlowCollector between suspensions; it is cleared to null just before the final
     * collect.
     */
    var collector: Any? = null

    /**
     * Each invocation gets a fresh instance tied to the same owner, with the incoming collector
     * stored for label 0 to read.
     */
    override fun create(value: Any?, continuation: Continuation<*>?): Continuation<*> {
        val obj = DataFlowCollectLambda(owner, continuation)
        obj.collector = value
        return obj
    }

    override fun invoke(p1: Any?, p2: Any?): Any? = (create(p1 as FlowCollector<*>, p2 as Continuation<*>?) as DataFlowCollectLambda).invokeSuspend(Unit)

    /**
     * Labels 0 and 1 load the state, 2 resumes after emit and 3 resumes after the final collect.
     * Any other label throws.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Any?): Any? {
        val suspended = COROUTINE_SUSPENDED
        val store = owner
        val coll: FlowCollector<Any?>
        val state: StoreState?
        when (label) {
            0, 1 -> {
                val loaded: Any?
                if (label == 0) {
                    ComposeHelpers.throwIfFailure(result)
                    coll = collector as FlowCollector<Any?>
                    collector = coll
                    label = 1
                    // label is set to 1 first, so a suspended load resumes into the else branch
                    // with the loaded state as result.
                    loaded = G6.A.y(store.c.coroutineContext, DataStoreLoadAction(store, null), this)
                    if (loaded == suspended) return suspended
                } else {
                    coll = collector as FlowCollector<Any?>
                    ComposeHelpers.throwIfFailure(result)
                    loaded = result
                }
                // A state that is not one of the four checked types falls through to the chained
                // flow with that state.
                state = loaded as StoreState
                if (state is DataValueResult) {
                    collector = coll
                    current = state
                    // Set before emit, so a suspended emit resumes in the label 2 branch.
                    label = 2
                    // FlowCollector.emit suspends; it is invoked with this lambda as its continuation.
                    val emit = FlowCollector<Any?>::emit as Function3<FlowCollector<Any?>, Any?, Continuation<*>, Any?>
                    if (emit(coll, state.value, this) == suspended) return suspended
                } else {
                    // CorruptionResult throws IllegalStateException, FailureResult rethrows its
                    // own error, and ChatLoadAction ends the lambda with Unit without building the
                    // chain.
                    if (state is CorruptionResult) throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542".toString())
                    if (state is FailureResult) throw state.error
                    if (state is ChatLoadAction) return Unit
                }
            }
            2 -> {
                // After a suspended emit, the state comes back from current rather than from
                // result.
                state = current
                coll = collector as FlowCollector<Any?>
                ComposeHelpers.throwIfFailure(result)
            }
            3 -> {
                ComposeHelpers.throwIfFailure(result)
                return Unit
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        // The state reaches the chain only through ReactionAction, and ErrorRecoveryLambda is
        // bound to the same owner.
        val scope = store.h.o as J6.j0_2
        val lambda = SendMediaAction(store, null)
        val f1 = J6.o_2(lambda, scope)
        val f2 = J6.o_2(f1, QueryLambda(2, null), 2)
        val f3 = J6.o_2(f2, ReactionAction(state, null), 1)
        val f4 = E1.u_2(f3, 0)
        val f5 = J6.m_2(f4, ErrorRecoveryLambda(store, null))
        // Both fields are dropped and label becomes 3 before collecting, so a resume after the
        // final collect returns Unit.
        collector = null
        current = null
        label = 3
        if (coll is J6.l0_2) throw coll.o
        val res = f5.collect(coll, this)
        return if (res == suspended) suspended else Unit
    }
}
