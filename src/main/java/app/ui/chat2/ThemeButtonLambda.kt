/*
 * Draws one of two parts of a theme control that share the Boolean labelState. Index 0 shows a
 * "Theme" MessageBubbleItem whose content wraps StateContent around labelState. Any other index
 * draws text whose wording follows labelState.
 */
package app.ui.chat2

import S.a3_2
import W.e0_2
import W.n_2
import W.s
import a7.l_2
import app.ui.preview.StateContent
import app.persistent.g_2
import p0.t_2

class ThemeButtonLambda(val labelState: e0_2, val index: Int) : Function3<Any, n_2?, Int, Unit> {

    override operator fun invoke(obj: Any, composer: n_2?, int: Int) {
        // Skip when the composer reports nothing changed
        if ((int and 0x51) == 16 && (composer as s).E()) {
            composer.T()
            return
        }
        when (index) {
            0 -> {
                MessageBubbleItem("Theme", g_2.c(1346327936, StateContent(labelState, 1), composer), composer, 54)
            }
            else -> {
                // The value is cast to Boolean: true gives "Ждём…", false gives "Обновить".
                a3_2.b(if (labelState.value as Boolean) "Ждём…" else "Обновить", null, t_2.c, l_2.E(12), null, U0.k_2.s, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 200064, 0, 131026)
            }
        }
    }
}
