/*
 * Bundles six one-argument callbacks behind a mode switch, all sharing five untyped fields whose
 * meaning changes per mode. The first constructor fixes mode 1 and maps its arguments to fields in
 * its own order. The second stores them by name as given, so callers must place each mode's values
 * in the fields its branch casts. The modes draw a cursor line, fill an L.B_2, hand a slice of a
 * list to a c3.B_2, register through f.h_2.d into a d.a_2, build a v.t_2 from a stored index map,
 * and add an f1.u_2 to its B container.
 */
package app.chat.ui

import J.c0_2
import android.os.Bundle
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

class ScopedLambda : Lambda<Any?>, Function1<Any?, Any?> {
    @JvmField val mode: Int
    @JvmField val constraints: Any?
    @JvmField val state: Any?
    @JvmField val density: Any?
    @JvmField val scope: Any?
    @JvmField val callback: Any?

    constructor(
        value: V0.z_2,
        layoutState: L.f_2,
        options: V0.m_2,
        valueCallback: C.m0_2,
        actionCallback: Function1<*, *>,
    ) : super(1) {
        // Fields are assigned crosswise: value goes to constraints, options to density and
        // valueCallback to scope, matching the casts in mode 1.
        mode = 1
        constraints = value
        state = layoutState
        density = options
        scope = valueCallback
        callback = actionCallback
    }

    constructor(
        state: Any?,
        density: Any?,
        constraints: Any?,
        scope: Any?,
        callback: Any?,
        mode: Int,
    ) : super(1) {
        this.mode = mode
        this.state = state
        this.density = density
        this.constraints = constraints
        this.scope = scope
        this.callback = callback
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?): Any? = when (mode) {
        0 -> {
            // draws the cursor line, kept inside the horizontal bounds of the draw area
            val drawScope = p1 as G0.I_2
            drawScope.a()
            val col = state as L.o_2
            val alpha = col.b.j()
            // A zero alpha from col.b.j() skips all drawing for this pass.
            if (alpha != 0.0f) {
                val selection = (constraints as V0.z_2).b
                // The selection is a packed Long whose upper 32 bits hold the offset used here.
                // For example, (5L shl 32) or 9 yields 5, which density.i then maps before the
                // layout lookup.
                val transformedOffset = (density as V0.s).i((selection shr 32).toInt())
                val layoutResult = (scope as c0_2).d()
                val layout = layoutResult?.a
                // Without a layout result the cursor rectangle is all zeros.
                val cursorRect = if (layout != null) {
                    layout.c(transformedOffset)
                } else {
                    o0.d_2(0.0f, 0.0f, 0.0f, 0.0f)
                }
                val strokeWidth = drawScope.U(J.s0_2.a)
                // The left edge is shifted right by halfWidth and the upper bound is the draw
                // width minus halfWidth, so the inset is applied on both sides.
                val halfWidth = strokeWidth / 2
                val lineX = j6.z_2.j(
                    j6.z_2.l(cursorRect.a + halfWidth, o0.f_2.d(drawScope.o.b()) - halfWidth),
                    halfWidth,
                )
                // Both end points share lineX and differ only in taking cursorRect.b or
                // cursorRect.d as their second coordinate.
                val lineStart = app.chat.ui3.Z_2.e(lineX, cursorRect.b)
                val lineEnd = app.chat.ui3.Z_2.e(lineX, cursorRect.d)
                r0.e_2.b0(drawScope, callback as p0.o_2, lineStart, lineEnd, strokeWidth, alpha, 432)
            }
            Unit
        }
        1 -> {
            val info = p1 as L.B_2
            // When state's a is null, the safe calls set e, f and g to null instead of throwing.
            val canvasSize = (state as L.f_2).a
            info.h = constraints as V0.z_2
            info.i = density as V0.m_2
            info.c = scope as Function1<Any?, Any?>
            info.d = callback as Function1<Any?, Any?>
            info.e = canvasSize?.p
            info.f = canvasSize?.q
            info.g = canvasSize?.let { G0.f_2.i(it, H0.s0_2.q) as H0.i1_2? }
            Unit
        }
        2 -> {
            val entry = p1 as c3.k_2
            (state as Ref.BooleanRef).element = true

            val stack = density as List<Any?>
            // indexOf finds the first equal entry, so with duplicates the slice ends at the
            // earliest match.
            val index = stack.indexOf(entry)
            val popEntries: List<*>
            if (index != -1) {
                val lastTopIndex = constraints as Ref.IntRef
                val nextIndex = index + 1
                // The slice runs from the stored stop up to and including this entry, and the stop
                // then moves past it. For example, for [A, B, C] starting at 0, entry B gives [A,
                // B] and stop 2, then C gives [C]. An index below the stored stop makes subList
                // throw.
                popEntries = stack.subList(lastTopIndex.element, nextIndex)
                lastTopIndex.element = nextIndex
            } else {
                // An entry missing from the list yields j6.t_2.o and leaves the stored stop
                // unchanged.
                popEntries = j6.t_2.o
            }

            (scope as c3.B_2).a(
                entry.p,
                callback as Bundle?,
                entry,
                popEntries,
            )
            Unit
        }
        3 -> {
            val resultCallback = A3.h_2(19, callback as W.e0_2)
            val contract = scope as g.a_2
            // The string in constraints, the contract in scope and the A3.h_2 wrapping callback go
            // to density's d. Its result is stored in launcher.a before F.w_2(7, launcher)
            // produces this branch's result.
            val registered = (density as f.h_2).d(constraints as String?, contract, resultCallback)
            val launcher = state as d.a_2
            launcher.a = registered
            F.w_2(7, launcher)
        }
        4 -> {
            val transitionScope = p1 as v.k_2
            var currentIndex = 0.0f
            val spec: v.t_2
            // The index map is used only when the list in callback's value contains a(); otherwise
            // a fixed v.t_2 with index 0 and flag 12 is returned.
            if (((callback as W.b1_2).value as List<*>).contains(transitionScope.a())) {
                val currentId = (transitionScope.a() as c3.k_2).t
                val map = state as MutableMap<Any?, Any?>

                // A missing or null entry for a()'s id is seeded with 0 so that later passes find
                // it.
                val stored = map[currentId] as Float?
                if (stored != null) {
                    currentIndex = stored
                } else {
                    map[(transitionScope.a() as c3.k_2).t] = 0.0f
                }
                // When the ids of c() and a() differ, the index steps by one: down if density's c
                // value is true and up otherwise. For example, an empty map, a false flag and ids
                // x then y store x = 0 and y = 1 and yield index 1.
                if ((transitionScope.c() as c3.k_2).t != (transitionScope.a() as c3.k_2).t) {
                    if ((density as d3.i_2).c.value as Boolean) {
                        currentIndex -= 1.0f
                    } else {
                        currentIndex += 1.0f
                    }
                }

                // c()'s id always receives the computed index, even when it equals a()'s id.
                map[(transitionScope.c() as c3.k_2).t] = currentIndex

                spec = v.t_2(
                    (constraints as Function1<Any?, Any?>).invoke(transitionScope) as v.F_2,
                    (scope as Function1<Any?, Any?>).invoke(transitionScope) as v.G_2,
                    currentIndex,
                    8,
                )
            } else {
                spec = v.t_2(v.F_2.b, v.G_2.b, 0.0f, 12)
            }
            spec
        }
        else -> {
            // The view is added to its B container with its own C params before k configures it,
            // and F.w_2(10, view) supplies the result.
            val view = state as f1.u_2
            val params = view.C
            view.B.addView(view, params)

            view.k(
                density as Function0<Any?>,
                constraints as f1.y_2,
                scope as String?,
                callback as b1.k_2,
            )

            F.w_2(10, view)
        }
    }
}
