/*
 * Holds a callable reference to SemaphoreKt's createSegment, with its metadata stored by
 * FunctionReferenceImpl. Calling it turns an id and an optional previous segment into a fresh
 * SemaphoreSegment.
 */
package R6

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

class e_2(
    arity: Int,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(arity, owner, name, signature, flags), Function2<Any?, Any?, Any?> {

    companion object {
        /**
         * The companion holds the reference as one static field that callers share.
         */
        @JvmField
        val o = e_2(
            2,
            SemaphoreKt::class.java,
            "createSegment",
            "createSegment(JLkotlinx/coroutines/sync/SemaphoreSegment;)Lkotlinx/coroutines/sync/SemaphoreSegment;",
            (1)
        )
    }

    override fun invoke(id: Any?, prev: Any?): Any {
        SemaphoreKt.a
        // Any Number is accepted for id and converted with toLong; a null prev passes through the
        // nullable cast.
        return SemaphoreSegment((id as Number).toLong(), prev as SemaphoreSegment?, 0)
    }
}
