/*
 * Connects a Drawable's invalidation and scheduling requests to a DrawablePainter. Each
 * invalidation increments painter.p and replaces painter.q using the drawable's intrinsic size.
 * Scheduling and unscheduling go to the Handler held in c_2.a.
 */
package drawable

import android.graphics.drawable.Drawable
import android.os.Handler
import chat.ChatScreens
import com.google.accompanist.drawablepainter.DrawablePainter
import o0.f_2
import drawable.c_2

class DrawablePainterCallback(val painter: DrawablePainter) : Drawable.Callback {
    override fun invalidateDrawable(d: Drawable) {
        // Update our invalidation state
        painter.p.value = (painter.p.value as Number).toInt() + 1

        // Update our intrinsic size state
        val drawable = painter.o
        // Android reports -1 for a missing intrinsic dimension. A size is built only when both
        // dimensions are non-negative; otherwise the fixed constant is used.
        painter.q.value = f_2(
            if (drawable.intrinsicWidth >= 0 && drawable.intrinsicHeight >= 0) {
                ChatScreens.sizeOf(
                    drawable.intrinsicWidth,
                    drawable.intrinsicHeight
                )
            } else {
                9205357640488583168L
            }
        )
    }

    override fun scheduleDrawable(
        d: Drawable,
        what: Runnable,
        `when`: Long
    ) {
        (c_2.a.value as Handler)
            .postAtTime(what, `when`)
    }

    override fun unscheduleDrawable(d: Drawable, what: Runnable) {
        (c_2.a.value as Handler).removeCallbacks(what)
    }
}
