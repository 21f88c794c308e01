/*
 * Draws one of several settings-screen pieces chosen by caseIndex, all sharing one Boolean state
 * holder. Cases 0 and 4 and the fallback branch pass a cached callback and a fixed content object
 * to S.f1_2.i. Case 1 lays out a toggle alongside a Dark mode label, and case 2 fills a lazy
 * column. Case 3 puts a case 2 instance inside a themed container, and case 5 places
 * FullScreenPages.page in a box on the theme background. Each callback is created only when its
 * slot still holds the W.m_2.a sentinel, so recompositions reuse the first instance built for that
 * state.
 */
package admin.users

import app.chat.ui3.ChatLoadAction
import app.chat.ui3.ChatUiSlots
import app.main.AppUtils
import app.ui.chat.ChatScreens
import app.ui.content.StateResetCallback
import app.ui.content.UiStateUpdater
import app.ui.pages.FullScreenPages
import app.ui.screens.AppColors
import app.ui.screens.CompositionLocals

/**
 * Composable slots of the settings screens; [caseIndex] selects which one is drawn.
 */
public class SettingsSectionsContent(
    public val darkModeState: W.e0_2<Boolean>,
    private val caseIndex: Int
) : Function2<W.n_2, Int, Unit> {
    override fun invoke(composer: W.n_2, changed: Int) {
        // Sentinel compared by identity with what O() returns, to tell an unfilled slot from a
        // stored callback.
        val empty = W.m_2.a
        val state = darkModeState
        // Nothing changed: let the composer skip this group
        if ((changed and 0xb) == 2) {
            val skippingComposer = composer as W.s
            if (skippingComposer.E()) {
                skippingComposer.T()
                return
            }
        }
        when (caseIndex) {
            0 -> {
                val composerImpl = composer as W.s
                // Each cache lookup is bracketed by Z with a key of its own and a closing
                // q(false); the callback built inside is the one handed to j0.
                composerImpl.Z(1575692116)
                var cached = composerImpl.O()
                if (cached === empty) {
                    cached = StateResetCallback(state, 19)
                    composerImpl.j0(cached)
                }
                val r0 = cached as Function0<*>
                composerImpl.q(false)
                S.f1_2.i(
                    r0, null, false, null, null, null, null, null, null, SendMediaAction.buttonContent,
                    composerImpl, 805306374, 510
                )
            }
            1 -> {
                val spacing = C.g_2(8)
                val modifier = i0.n_2.b
                val rowPolicy = C.x0_2.b(spacing, i0.b_2.j, composer, 6)
                val composerImpl = composer as W.s
                val keyHash = composerImpl.P
                val locals = composerImpl.n()
                val materialized = i0.a_2.d(composer, modifier)
                val nodeConstructor = G0.j.b
                // Same check and node sequence as in case 5 and in the info card: the row's
                // policy, locals, key hash and modifier are applied in this order before its
                // children.
                if (composerImpl.a !is W.e_2) {
                    W.d_2.E()
                }
                composerImpl.d0()
                if (composerImpl.O) {
                    composerImpl.m(nodeConstructor)
                } else {
                    composerImpl.m0()
                }
                W.d_2.R(composer, rowPolicy, G0.j.f)
                W.d_2.R(composer, locals, G0.j.e)
                val setKeyHash = G0.j.g
                if (composerImpl.O || composerImpl.O() != keyHash) {
                    c.b_2.v(keyHash, composerImpl, keyHash, setKeyHash)
                }
                W.d_2.R(composer, materialized, G0.j.d)
                // Read before the callback group and passed as the toggle's first argument, next
                // to the cached UiStateUpdater.
                val toggleValue = state.value
                composerImpl.Z(1260267134)
                var cached = composerImpl.O()
                if (cached === empty) {
                    cached = UiStateUpdater(state, 14)
                    composerImpl.j0(cached)
                }
                val r = cached as Function1<*, *>
                composerImpl.q(false)
                androidx.compose.material3.d_2.a(toggleValue, r, null, null, false, null, null, composer, 48, 124)
                // Colors come from CompositionLocals.localAppColors at draw time, so the label
                // follows whichever AppColors is provided above.
                val colors = composerImpl.l(CompositionLocals.localAppColors) as AppColors
                S.a3_2.b(
                    "Dark mode", null, colors.textPrimary, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 6, 0, 131066
                )
                // Closes the row, so the toggle and the label are its only children.
                composerImpl.q(true)
            }
            2 -> {
                val modChain = androidx.compose.foundation.layout.a_2.k(
                    androidx.compose.foundation.layout.d_2.c,
                    16
                )
                val spacing = C.g_2(24)
                val composerImpl = composer as W.s
                composerImpl.Z(177267228)
                var cached = composerImpl.O()
                if (cached === empty) {
                    cached = UiStateUpdater(state, 13)
                    composerImpl.j0(cached)
                }
                val r = cached as Function1<*, *>
                composerImpl.q(false)
                // The cached updater r is the lazy column's content argument, passed along with
                // spacing 24 and the modChain built with 16.
                AppUtils.lazyColumn(
                    modChain, null, null, false, spacing, null, null, false, r, composerImpl, 100687878, 238
                )
            }
            3 -> {
                val divModifier = androidx.compose.foundation.layout.d_2.c
                val colors = (composer as W.s).l(CompositionLocals.localAppColors) as AppColors
                // The content is a fresh instance with caseIndex 2 on the same state, so this case
                // nests the lazy column of case 2; 1335321741 is the key handed to e0.g_2.c with
                // it.
                S.I2_2.a(
                    divModifier, null, colors.background, 0L, 0.0f, 0.0f, null,
                    e0.g_2.c(1335321741, SettingsSectionsContent(state, 2), composer),
                    composer, 12582918, 122
                )
            }
            4 -> {
                val composerImpl = composer as W.s
                composerImpl.Z(-1784099528)
                var cached = composerImpl.O()
                if (cached === empty) {
                    cached = StateResetCallback(state, 27)
                    composerImpl.j0(cached)
                }
                val r0 = cached as Function0<*>
                composerImpl.q(false)
                S.f1_2.i(
                    r0, null, false, null, null, null, null, null, null, ChatUiSlots.buttonContent,
                    composerImpl, 805306374, 510
                )
            }
            5 -> {
                val fillModifier = androidx.compose.foundation.layout.d_2.c
                val composerImpl = composer as W.s
                // Colors are read inside their own group with no cached value, so they are fetched
                // again on each pass through this case.
                composerImpl.Z(-897549535)
                val colors = composerImpl.l(CompositionLocals.localAppColors) as AppColors
                composerImpl.q(false)
                val cardModifier = androidx.compose.foundation.a_2.b(fillModifier, colors.background, p0.M_2.a)
                // Full-screen box node on the theme background
                val boxPolicy = C.q_2.e(i0.b_2.a, false)
                val keyHash = composerImpl.P
                val locals = composerImpl.n()
                val materialized = i0.a_2.d(composer, cardModifier)
                val nodeConstructor = G0.j.b
                if (composerImpl.a !is W.e_2) {
                    W.d_2.E()
                }
                composerImpl.d0()
                if (composerImpl.O) {
                    composerImpl.m(nodeConstructor)
                } else {
                    composerImpl.m0()
                }
                W.d_2.R(composer, boxPolicy, G0.j.f)
                W.d_2.R(composer, locals, G0.j.e)
                val setKeyHash = G0.j.g
                if (composerImpl.O || composerImpl.O() != keyHash) {
                    c.b_2.v(keyHash, composerImpl, keyHash, setKeyHash)
                }
                W.d_2.R(composer, materialized, G0.j.d)
                // The ChatLoadAction built here is the only argument besides the composer that
                // FullScreenPages.page receives.
                composerImpl.Z(1278936547)
                var cached = composerImpl.O()
                if (cached === empty) {
                    cached = ChatLoadAction(state, 14)
                    composerImpl.j0(cached)
                }
                val r = cached as Function0<*>
                composerImpl.q(false)
                FullScreenPages.page(r, composer, 6)
                // Closes the box node started by d0 above.
                composerImpl.q(true)
            }
            else -> {
                // Reached for any caseIndex outside 0 to 5, including negative values.
                val composerImpl = composer as W.s
                composerImpl.Z(-773063648)
                var cached = composerImpl.O()
                if (cached === empty) {
                    cached = ChatLoadAction(state, 26)
                    composerImpl.j0(cached)
                }
                val r0 = cached as Function0<*>
                composerImpl.q(false)
                S.f1_2.i(
                    r0, null, false, null, null, null, null, null, null, ChatScreens.buttonContent,
                    composerImpl, 805306374, 510
                )
            }
        }
    }
}
