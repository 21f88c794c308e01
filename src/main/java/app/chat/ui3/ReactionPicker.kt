/*
 * Exposes two fixed reaction lists and a composable that shows a picker bound to a remembered
 * Boolean flag that starts at false. The flag, the app colors read from
 * CompositionLocals.LocalAppColors and onSelect go into a MediaScreenLambda, which becomes the
 * picker's content. The flag's current value is passed first to m3.a_2.a, tagged "reactionPicker".
 */
package app.chat.ui3

import com.midedor.shared.domain.model.REACTION_EMOJI_SET
import com.midedor.shared.domain.model.REACTION_QUICK_SET
import app.gallery.MediaScreenLambda
import app.ui.content.ItemLambda
import app.ui.screens.AppColors
import app.ui.screens.CompositionLocals

object ReactionPicker {
    val quickReactions: List<String> = REACTION_QUICK_SET
    val allReactions: List<String> = REACTION_EMOJI_SET

    fun showReactionPicker(onSelect: Function1<String, Unit>, composer: W.n_2, i: Int) {
        val composerImpl = composer as W.s
        var i2: Int
        var expandedState: W.b1_2
        composerImpl.b0(-626127626)
        // When the bits under mask 14 are zero, the caller gave no state for onSelect, so it is
        // checked here: 4 is added when i(onSelect) is true and 2 otherwise.
        if ((i and 14) == 0) {
            i2 = i or (if (composerImpl.i(onSelect)) 4 else 2)
        } else {
            i2 = i
        }
        if ((i2 and 11) != 2 || !composerImpl.E()) {
            composerImpl.Z(241147640)
            var obj = composerImpl.O()
            // A new flag is created and stored through j0 only when the slot read equals W.m_2.a,
            // so later runs reuse the same state object.
            if (obj === W.m_2.a) {
                obj = W.d_2.J(false, W.f0_2.e)
                composerImpl.j0(obj)
            }
            expandedState = obj as W.e0_2
            composerImpl.q(false)
            composerImpl.Z(-897549535)
            val appColors = composerImpl.l(CompositionLocals.LocalAppColors) as AppColors
            composerImpl.q(false)
            val booleanValue: Boolean = expandedState.getValue() as Boolean
            m3.a_2.a(
                booleanValue,
                null,
                ChannelItemKeyMapper(8),
                null,
                "reactionPicker",
                null,
                e0.g_2.c(
                    -2118367303,
                    MediaScreenLambda(appColors, onSelect, expandedState, 1),
                    composerImpl
                ),
                composerImpl,
                1597824
            )
        } else {
            composerImpl.T()
        }
        val endRestartGroup = composerImpl.u()
        if (endRestartGroup != null) {
            // The restart lambda gets the original i rather than i2, along with 3 and onSelect.
            endRestartGroup.d = ItemLambda(
                i,
                3,
                onSelect
            )
        }
    }
}
