/*
 * Builds the label content for an action, choosing by kind and isDeleting. Kind 0 passes a
 * deleting or delete-forever text in ConnectionColors.Alert to S.a3_2.b. Any other kind runs
 * S.g2_2.b, C.c_2.b and a checking label while isDeleting is true, or a refresh-status label
 * otherwise.
 */
package app.offlinecache.ui

import app.ui.components.DialogsKt
import app.ui.screens.ConnectionColors

class ActionButtonContent(
    val isDeleting: Boolean,
    val kind: Int
) : (C.A0_2, W.n_2, Int) -> Unit {

    override fun invoke(scope: C.A0_2, composer: W.n_2, changed: Int) {
        when (kind) {
            0 -> {
                // Masking with 0x51 and comparing with 16 picks the T() path only when E() is also
                // true. For example, changed = 16 keeps 16 and can take it, while changed = 17
                // keeps 17 and always builds the label.
                if ((changed and 0x51) == 16 && (composer as W.s).E()) {
                    (composer as W.s).T()
                } else {
                    // isDeleting only swaps the text; colour and the other arguments stay the same
                    // in both states.
                    val text = if (isDeleting) "Удаление..." else "Удалить навсегда"
                    S.a3_2.b(
                        text, null, ConnectionColors.Alert, 0L, null, null, null, 0L, null, null,
                        0L, 0, false, 0, 0, null, null, composer, 0, 0, 131066
                    )
                }
            }
            else -> {
                if ((changed and 0x51) == 16 && (composer as W.s).E()) {
                    (composer as W.s).T()
                } else if (isDeleting) {
                    val composerImpl = composer as W.s
                    // This Z call is closed by the q(false) at the end of the branch. The
                    // non-deleting branch below opens its own pair with a different key.
                    composerImpl.Z(-1291701907)
                    S.g2_2.b(
                        androidx.compose.foundation.layout.d_2.k(i0.n_2.b, 20f),
                        p0.t_2.c,
                        2f,
                        0L,
                        0,
                        composerImpl,
                        438,
                        24
                    )
                    // The order matters here: S.g2_2.b, then C.c_2.b with an 8f value, then the
                    // text, all inside one Z/q pair.
                    C.c_2.b(composerImpl, androidx.compose.foundation.layout.d_2.o(8f))
                    S.a3_2.b(
                        "Проверяем...", null, 0L, DialogsKt.sp(16), null, U0.k_2.s, null, 0L, null, null,
                        0L, 0, false, 0, 0, null, null, composerImpl, 199686, 0, 131030
                    )
                    composerImpl.q(false)
                } else {
                    val composerImpl = composer as W.s
                    composerImpl.Z(-1291266171)
                    S.a3_2.b(
                        "Обновить статус", null, 0L, DialogsKt.sp(16), null, U0.k_2.s, null, 0L, null, null,
                        0L, 0, false, 0, 0, null, null, composerImpl, 199686, 0, 131030
                    )
                    composerImpl.q(false)
                }
            }
        }
    }
}
