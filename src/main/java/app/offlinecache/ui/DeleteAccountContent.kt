/*
 * Takes a composer and change flags and emits one of three contents, chosen by mode. Modes 0 and 1
 * pass state, a Function0, to f1_2.i together with !loading and a fixed content object. Mode 2
 * emits a node from C.y_2.a holding five text calls, two C.c_2.b calls, a note text and a nested
 * node from x0_2.b with a clickable modifier. That nested node holds S.U_2.a, bound to the Boolean
 * in state, and a closing text. The row click callback and the S.U_2.a callback both receive the
 * same e0_2.
 */
package app.offlinecache.ui

import C.x0_2
import S.a3_2
import S.f1_2
import W.e0_2
import app.ui.content.StateResetCallback
import app.ui.content.UiStateUpdater
import app.ui.screens.ConnectionColors
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Content of the delete-account dialog: modes 0 and 1 render an action button,
 * mode 2 renders the warning texts and the confirmation checkbox row.
 */
class DeleteAccountContent : Function2<Any?, Any?, Any?> {
    /**
     * Set from the first constructor's argument, or fixed at 2 by the second. Values 0 and 1 pick
     * a branch, and every other value takes the else branch.
     */
    @JvmField
    val mode: Int

    /**
     * Used as a Function0 click action in modes 0 and 1. In the else branch it is cast to e0_2 and
     * read as a Boolean.
     */
    @JvmField
    val state: Any

    /**
     * Always used negated: as !loading for f1_2.i in modes 0 and 1, and for the row modifier and
     * S.U_2.a in mode 2.
     */
    @JvmField
    val loading: Boolean

    constructor(loading: Boolean, mode: Int, state: Function0<*>) {
        this.mode = mode
        this.state = state
        this.loading = loading
    }

    constructor(loading: Boolean, state: e0_2<Any?>) {
        mode = 2
        this.loading = loading
        this.state = state
    }

    override fun invoke(composer: Any?, changed: Any?): Any? {
        val state = this.state
        val loading = this.loading
        when (mode) {
            0 -> {
                val composer = composer as W.n_2
                // Each branch returns early after T() when the masked flags equal 2 and E()
                // returns true.
                if (((changed as Number).toInt() and 0xb) == 2) {
                    val composerImpl = composer as W.s
                    if (composerImpl.E()) {
                        composerImpl.T()
                        return Unit
                    }
                }
                // Modes 0 and 1 differ only in this content argument: ThemePreference.content
                // here, SecondaryButtonContent.content in mode 1.
                val content = ThemePreference.content
                f1_2.i(
                    state as Function0<*>,
                    null,
                    !loading,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    content,
                    composer,
                    805306368,
                    506,
                )
                return Unit
            }

            1 -> {
                val composer = composer as W.n_2
                if (((changed as Number).toInt() and 0xb) == 2) {
                    val composerImpl = composer as W.s
                    if (composerImpl.E()) {
                        composerImpl.T()
                        return Unit
                    }
                }
                val content = SecondaryButtonContent.content
                f1_2.i(
                    state as Function0<*>,
                    null,
                    !loading,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    content,
                    composer,
                    805306368,
                    506,
                )
                return Unit
            }

            else -> {
                val composer = composer as W.n_2
                if (((changed as Number).toInt() and 0xb) == 2) {
                    val composerImpl = composer as W.s
                    if (composerImpl.E()) {
                        composerImpl.T()
                        return Unit
                    }
                }
                val startArrangement = C.j.a
                val spacing = C.g_2(12)
                val baseModifier = i0.n_2.b
                // The policy is built from C.g_2(12) and i0.b_2.m. It is later written into the
                // emitted node, together with the locals, the key hash and the modifier, in that
                // order.
                val columnPolicy = C.y_2.a(spacing, i0.b_2.m, composer, 6)
                val composerImpl = composer as W.s
                val columnKeyHash = composerImpl.P
                val columnLocals = composerImpl.n()
                val columnModifier = i0.a_2.d(composer, baseModifier)
                val nodeFactory = G0.j.b
                // This is checked once. The row below reuses the result instead of testing
                // composerImpl.a again. On failure, W.d_2.E() runs and a NullPointerException is
                // thrown.
                val validApplier = composerImpl.a is W.e_2
                if (!validApplier) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composerImpl.d0()
                // O chooses between m with G0.j.b and m0. The same choice is repeated for the row.
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.m0()
                }
                val setPolicy = G0.j.f
                W.d_2.R(composer, columnPolicy, setPolicy)
                val setLocals = G0.j.e
                W.d_2.R(composer, columnLocals, setLocals)
                val setKeyHash = G0.j.g
                // The key hash goes through c.b_2.v only when O is true or O() differs from P, so
                // an unchanged hash is not written again.
                if (composerImpl.O || composerImpl.O() != columnKeyHash) {
                    c.b_2.v(columnKeyHash, composerImpl, columnKeyHash, setKeyHash)
                }
                val setModifier = G0.j.d
                W.d_2.R(composer, columnModifier, setModifier)
                // Only this first text call passes U0.k_2.s, and its trailing ints differ from
                // those of the next four text calls.
                a3_2.b(
                    "\u042d\u0442\u043e \u0434\u0435\u0439\u0441\u0442\u0432\u0438\u0435 \u043d\u0435\u043e\u0431\u0440\u0430\u0442\u0438\u043c\u043e. \u0411\u0443\u0434\u0443\u0442 \u0443\u0434\u0430\u043b\u0435\u043d\u044b:",
                    null, 0L, 0L, null, U0.k_2.s, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    196614, 0, 131038,
                )
                a3_2.b(
                    "\u2022 \u041f\u0440\u043e\u0444\u0438\u043b\u044c, \u0438\u043c\u044f, \u0430\u0432\u0430\u0442\u0430\u0440, \u0441\u0442\u0430\u0442\u0443\u0441",
                    null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    6, 0, 131070,
                )
                a3_2.b(
                    "\u2022 Email \u0438 \u0442\u0435\u043b\u0435\u0444\u043e\u043d",
                    null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    6, 0, 131070,
                )
                a3_2.b(
                    "\u2022 \u0412\u0441\u0435 \u0432\u0430\u0448\u0438 push-\u0443\u0432\u0435\u0434\u043e\u043c\u043b\u0435\u043d\u0438\u044f",
                    null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    6, 0, 131070,
                )
                a3_2.b(
                    "\u2022 \u0414\u043e\u0441\u0442\u0443\u043f \u043a \u0447\u0430\u0442\u0430\u043c \u0438 \u043f\u043e\u0434\u043f\u0438\u0441\u043a\u0430\u043c",
                    null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    6, 0, 131070,
                )
                // C.c_2.b is given a modifier from d_2.e(baseModifier, 4) here. A second call,
                // with 8, follows the note.
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(baseModifier, 4))
                val noteFontSize = a7.l_2.E(13)
                // The note is the only text given a colour and a size: ConnectionColors.mutedText
                // and a7.l_2.E(13), as the third and fourth arguments.
                a3_2.b(
                    "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f, \u043a\u043e\u0442\u043e\u0440\u044b\u0435 \u0432\u044b \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u044f\u043b\u0438 \u0432 \u043e\u0431\u0449\u0438\u0435 \u0447\u0430\u0442\u044b, \u0431\u0443\u0434\u0443\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u044b, \u043d\u043e \u0431\u0443\u0434\u0443\u0442 \u043f\u043e\u0434\u043f\u0438\u0441\u0430\u043d\u044b \u00ab\u0423\u0434\u0430\u043b\u0451\u043d\u043d\u044b\u0439 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c\u00bb.",
                    null, ConnectionColors.mutedText, noteFontSize, null, null, null, 0L, null, null, 0L, 0, false, 0, 0,
                    null, null, composer, 3078, 0, 131058,
                )
                C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(baseModifier, 8))
                val centerVertically = i0.b_2.k
                val fullWidth = androidx.compose.foundation.layout.d_2.c(baseModifier, 1.0f)
                val enabled = !loading
                composerImpl.Z(728712349)
                var toggleAction = composerImpl.O()
                val empty = W.m_2.a
                val checkedState = state as e0_2<Any?>
                // This has no key. The callback is built only when O() returns the W.m_2.a
                // sentinel, so it keeps the checkedState it captured on first composition.
                if (toggleAction === empty) {
                    toggleAction = StateResetCallback(checkedState, 6)
                    composerImpl.j0(toggleAction)
                }
                val onRowClick = toggleAction as Function0<*>
                composerImpl.q(false)
                // The whole row is clickable so tapping the label toggles the checkbox too.
                val rowModifier = androidx.compose.foundation.a_2.f(fullWidth, enabled, null, onRowClick, 6)
                // x0_2.b combines C.j.a with i0.b_2.k. The row then repeats the column's emission
                // steps with the same G0.j setters.
                val rowPolicy = x0_2.b(startArrangement, centerVertically, composer, 48)
                val rowKeyHash = composerImpl.P
                val rowLocals = composerImpl.n()
                val rowMaterialized = i0.a_2.d(composer, rowModifier)
                if (!validApplier) {
                    W.d_2.E()
                    throw NullPointerException()
                }
                composerImpl.d0()
                if (composerImpl.O) {
                    composerImpl.m(nodeFactory)
                } else {
                    composerImpl.m0()
                }
                W.d_2.R(composer, rowPolicy, setPolicy)
                W.d_2.R(composer, rowLocals, setLocals)
                if (composerImpl.O || composerImpl.O() != rowKeyHash) {
                    c.b_2.v(rowKeyHash, composerImpl, rowKeyHash, setKeyHash)
                }
                W.d_2.R(composer, rowMaterialized, setModifier)
                // checkedState must hold a Boolean, or this cast throws ClassCastException.
                val checked = checkedState.value as Boolean
                composerImpl.Z(1277801216)
                var changeAction = composerImpl.O()
                if (changeAction === empty) {
                    // This is remembered the same keyless way, so the row and S.U_2.a each hold
                    // their own callback over the same checkedState.
                    changeAction = UiStateUpdater(checkedState, 7)
                    composerImpl.j0(changeAction)
                }
                val onCheckedChange = changeAction as Function1<*, *>
                composerImpl.q(false)
                // The enabled value (!loading) also went into the row modifier, so the row and
                // S.U_2.a always get the same value.
                S.U_2.a(checked, onCheckedChange, null, enabled, null, null, composer, 48, 52)
                a3_2.b(
                    "\u042f \u043f\u043e\u043d\u0438\u043c\u0430\u044e, \u0447\u0442\u043e \u0443\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u043d\u0435\u043e\u0431\u0440\u0430\u0442\u0438\u043c\u043e",
                    null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer,
                    6, 0, 131070,
                )
                // There is one q(true) for each of the two d0 sequences opened above.
                composerImpl.q(true)
                composerImpl.q(true)
                return Unit
            }
        }
    }
}
