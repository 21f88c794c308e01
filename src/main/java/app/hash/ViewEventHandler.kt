/*
 * Adapts a view target into a one-argument function. Kind 0 forwards a MotionEvent to the view.
 * Any other kind removes the view's children, first adding E.j's result to an AndroidComposeView
 * root's E0_3 when h reports it absent.
 */
package app.hash

import G0.j0_2
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidComposeView
import kotlin.Unit
import kotlin.jvm.functions.Function1

class ViewEventHandler(target: e1.q_2, @JvmField val kind: Int) : Function1<Any?, Any> {
    @JvmField
    val target: e1.i_2 = target

    override operator fun invoke(value: Any?): Any {
        when (this.kind) {
            0 -> {
                val event = value as MotionEvent
                return runStart(event)
            }
            else -> return runStart2(value)
        }
    }

    private fun runStart(motionEvent: MotionEvent): Boolean {
        val event = motionEvent
        // Action codes 0 to 6 (down, up, move, cancel, outside, pointer down, pointer up) go to
        // dispatchTouchEvent; others, such as hover or scroll, go to dispatchGenericMotionEvent.
        val div = event.actionMasked
        if ((div == 0 || div == 1 || div == 2) ||
            (div == 3            || div == 4 || div == 5 || div == 6)) {
            val div2 = target as View
            return div2.dispatchTouchEvent(event)
        } else {
            val div2 = target as View
            return div2.dispatchGenericMotionEvent(event)
        }
    }

    private fun runStart2(value: Any?): Unit {
        val root = value as j0_2?
        val androidRoot = root as? AndroidComposeView
        val div2 = (target as ViewGroup)

        if (androidRoot != null) {
            val composition = E.j(androidRoot, 7, target as e1.q_2)
            val div3 = androidRoot.E0_3
            if (!div3.h(composition)) {
                div3.b(composition)
            }
        }
        // Children are removed whether or not the root was a compose view; a target that is not a
        // ViewGroup throws at the earlier cast.
        div2.removeAllViewsInLayout()
    }
}
