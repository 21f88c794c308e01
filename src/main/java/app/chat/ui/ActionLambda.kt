/*
 * Dispatches on pos and ignores the argument: 0 returns F.w_2(4, scope), and any other pos calls
 * scope.t() and returns Unit.
 */
package app.chat.ui

import kotlin.jvm.internal.Lambda

class ActionLambda(
    @JvmField val scope: N.M_2,
    @JvmField val pos: Int,
) : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (pos) {
        0 -> F.w_2(4, scope)
        else -> {
            scope.t()
            Unit
        }
    }
}
