/*
 * Implements two three-argument lambdas chosen by mode; each drives the composer passed as p2 and
 * caches objects in its slots. Mode 0 receives a modifier and returns either i0.n_2.b or the
 * modifier extended through androidx.compose.ui.draw.a_2.c with a mode 0 ScopedLambda, which is
 * that class's cursor-drawing branch. Any other mode computes dirty flags and either calls T() or
 * runs its body. The body wires a cached C.m0_2 into the delegate, passes data to theme.d and
 * calls content as a four-argument function. A cached value is rebuilt when a composer change
 * check returns true or when the slot read by O() still holds W.m_2.a.
 */
package app.chat.ui

import J.c0_2
import J.p0_2
import kotlin.jvm.internal.Lambda

class ComposableLambda(
    @JvmField val owner: Any?,
    @JvmField val data: Any?,
    @JvmField val scope: Any?,
    @JvmField val content: Any?,
    @JvmField val mode: Int,
) : Lambda<Any?>(3), Function3<Any?, Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (mode) {
        0 -> {
            val modifier = p1 as i0.q_2
            val composer = p2 as W.n_2
            (p3 as Number).toInt()
            val composerImpl = composer as W.s
            // Each Z call in this mode is matched by exactly one q(false) on every path, and the
            // final q(false) after the if/else closes this outermost one.
            composerImpl.Z(-84507373)
            // This slot has no change keys, so the L.o_2 is created on the first pass and reused
            // until the slot reads back W.m_2.a.
            var remembered = composerImpl.O()
            val empty = W.m_2.a
            if (remembered === empty) {
                remembered = L.o_2()
                composerImpl.j0(remembered)
            }
            val placeholderKt = remembered as L.o_2
            val progress = owner as p0.o_2
            // a brush of type U_2 with value 16 hides the cursor
            val transcodingIndicatorVisible = !(progress is p0.U_2 && progress.a == 16L)
            val dimensions = composerImpl.l(H0.s0_2.r) as H0.q1_2
            val combined: Any?
            if (!dimensions.a() || !(data as c0_2).b() || !P0.I_2.b((scope as V0.z_2).b) || !transcodingIndicatorVisible) {
                composerImpl.Z(809534830)
                composerImpl.q(false)
                combined = i0.n_2.b
            } else {
                composerImpl.Z(808320157)
                val textValue = scope as V0.z_2
                val textState = data as c0_2
                val selectionRange = P0.I_2(textValue.b)
                val cursorChanged = composerImpl.i(placeholderKt)
                var overlayStage = composerImpl.O()
                // overlayStage is rebuilt only when composerImpl reports placeholderKt as changed,
                // so each new L.o_2 instance gets its own p0_2 wrapper.
                if (cursorChanged || overlayStage === empty) {
                    overlayStage = p0_2(placeholderKt, null)
                    composerImpl.j0(overlayStage)
                }
                W.L_2.f(textValue.a, selectionRange, overlayStage as Function2<Any?, Any?, Any?>, composerImpl)
                // The draw lambda's keys cover placeholderKt, content, scope, data and owner, so a
                // change to any of them rebuilds the ScopedLambda. g is used for scope and owner,
                // and i for the rest.
                val keyOverlay = composerImpl.i(placeholderKt) or composerImpl.i(content as V0.s) or
                    composerImpl.g(textValue) or composerImpl.i(textState)
                val capture = composerImpl.g(progress) or keyOverlay
                var localItemIdx = composerImpl.O()
                if (capture || localItemIdx === empty) {
                    // Arguments go to the general constructor by position. placeholderKt lands in
                    // state, content in density, scope in constraints, data in scope and owner in
                    // callback, which matches the casts in that class's mode 0 branch.
                    localItemIdx = ScopedLambda(
                        placeholderKt,
                        content as V0.s,
                        scope as V0.z_2,
                        data as c0_2,
                        owner as p0.o_2,
                        0,
                    )
                    composerImpl.j0(localItemIdx)
                }
                combined = androidx.compose.ui.draw.a_2.c(
                    modifier,
                    localItemIdx as Function1<Any?, Any?>,
                )
                composerImpl.q(false)
            }
            composerImpl.q(false)
            combined
        }
        else -> {
            val delegate = p1 as v.p_2
            val type = p2 as W.n_2
            val dirtyFlags = (p3 as Number).toInt()
            // When neither bit of 6 is set, the delegate is checked with g if bit 8 is clear and
            // with i otherwise, adding 4 if it changed and 2 if not. For example, dirtyFlags 16
            // with an unchanged delegate gives 18.
            val dirty = if ((dirtyFlags and 6) == 0) {
                dirtyFlags or (if (if ((dirtyFlags and 8) == 0) (type as W.s).g(delegate) else (type as W.s).i(delegate)) 4 else 2)
            } else {
                dirtyFlags
            }

            // The body is skipped only when the masked value is exactly 18 and E() is true. For
            // example, 18 and 0x13 gives 18, so T() is called; a changed delegate gives 20, and 20
            // and 0x13 gives 16, so the body runs.
            if ((dirty and 0x13) == 18 && (type as W.s).E()) {
                (type as W.s).T()
            } else {
                val context = type as W.s
                val compositionLocalMap = owner as g0.p_2
                val updateKeyDelegatedCompositionLocals = context.g(compositionLocalMap)
                val dispatchProxyRegistration = data
                val withStartInternal = updateKeyDelegatedCompositionLocals or
                    context.i(dispatchProxyRegistration)
                val theme = scope as v.k_2
                // The C.m0_2 function is keyed on owner, data and scope but not on delegate or
                // content, so changing only those two reuses the cached function.
                val keysChanged = withStartInternal or context.i(theme)
                var updateAlignmentRulerBelowViewportBound = context.O()
                val eventBuffer = W.m_2.a
                if (keysChanged || updateAlignmentRulerBelowViewportBound === eventBuffer) {
                    updateAlignmentRulerBelowViewportBound = C.m0_2(
                        compositionLocalMap,
                        dispatchProxyRegistration,
                        theme,
                        19,
                    )
                    context.j0(updateAlignmentRulerBelowViewportBound)
                }
                // The cached function is handed to W.L_2.b before theme.d.i receives data and the
                // delegate's a value.
                W.L_2.b(delegate, updateAlignmentRulerBelowViewportBound as Function1<Any?, Any?>, context)
                val transitionState = theme.d
                transitionState.i(dispatchProxyRegistration, (delegate as v.q_2).a)
                var stack = context.O()
                // The v.g_2 has no keys: it is created on the first pass and kept for all later
                // passes.
                if (stack === eventBuffer) {
                    stack = v.g_2()
                    context.j0(stack)
                }
                // content must accept four arguments, with 0 as the last one; its result is
                // discarded because this mode returns Unit.
                val storeAtIndex = stack as v.g_2
                (content as Function4<Any?, Any?, Any?, Any?, Any?>).invoke(
                    storeAtIndex,
                    dispatchProxyRegistration,
                    context,
                    0,
                )
            }
            Unit
        }
    }
}
