/*
 * Runs a suspendable job that collects the flow built from session by W.d_2.S(D.o_2(..., 3)) with
 * a mode 0 SocketEventCollector, and resumes in label 1 after a suspension. Once the try is
 * entered, Y_2.i(stage) is called on every exit: after normal completion, and before rethrowing
 * any throwable. create copies all captured fields into a fresh instance with the new completion,
 * and invoke starts that copy with Unit.
 */
package app.chat.ui

import J.Y_2
import J.c0_2
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class ConnectionCollectJob(
    @JvmField val stage: c0_2,
    session: W.e0_2,
    @JvmField val chatState: V0.A,
    @JvmField val attachment: N.M_2,
    @JvmField val repository: V0.m_2,
    continuation: Continuation<Any?>?,
) : o6.h_2(2, continuation), Function2<Any?, Any?, Any?> {
    @JvmField val session: W.b1_2 = session
    @JvmField var label: Int = 0

    public override fun invokeSuspend(result: Any?): Any? {
        val suspended = n6.a_2.COROUTINE_SUSPENDED
        val r = stage
        when (label) {
            0 -> {
                y0.c_2.O(result)
                try {
                    val flow = W.d_2.S(D.o_2(session as W.e0_2, 3))
                    val collector = SocketEventCollector(r, chatState, attachment, repository, 0)
                    // label is set before collect so that a suspended call resumes in branch 1
                    // instead of restarting collection.
                    label = 1
                    if (flow.collect(collector, this) === suspended) {
                        return suspended
                    }
                } catch (t: Throwable) {
                    Y_2.i(r)
                    throw t
                }
            }
            1 -> try {
                y0.c_2.O(result)
            } catch (t: Throwable) {
                Y_2.i(r)
                throw t
            }
            else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        Y_2.i(r)
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val connection = chatState
        // session is stored as W.b1_2 but was passed in as W.e0_2, so it is cast back for the
        // copy.
        val state = session as W.e0_2
        return ConnectionCollectJob(stage, state, connection, attachment, repository, completion as Continuation<Any?>)
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return (create(p1 as CoroutineScope, p2 as Continuation<*>) as ConnectionCollectJob).invokeSuspend(Unit)
    }
}
