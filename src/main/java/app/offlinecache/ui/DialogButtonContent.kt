/*
 * Supplies small content pieces chosen by kind. Kinds 0 and 1 pass an 8f or 24f value built from
 * i0.n_2.b to C.c_2.b, and every other kind passes the «Отмена» text to S.a3_2.b. Each branch
 * casts scope to its expected type first, so a mismatched scope throws ClassCastException.
 */
package app.offlinecache.ui

class DialogButtonContent(val kind: Int) : (Any, W.n_2, Int) -> Unit {

    override fun invoke(scope: Any, composer: W.n_2, changed: Int) {
        when (kind) {
            0 -> {
                scope as D.d_2
                if ((changed and 0x51) == 16 && (composer as W.s).E()) {
                    (composer as W.s).T()
                } else {
                    C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(i0.n_2.b, 8f))
                }
            }
            1 -> {
                scope as D.d_2
                if ((changed and 0x51) == 16 && (composer as W.s).E()) {
                    (composer as W.s).T()
                } else {
                    C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(i0.n_2.b, 24f))
                }
            }
            else -> {
                scope as C.A0_2
                if ((changed and 0x51) == 16 && (composer as W.s).E()) {
                    (composer as W.s).T()
                } else {
                    S.a3_2.b(
                        "Отмена", null, 0L, 0L, null, null, null, 0L, null, null,
                        0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070
                    )
                }
            }
        }
    }

    /**
     * These are shared instances, one per kind. Kinds 2, 3 and 4 all reach the else branch, so the
     * three cancel-label instances behave identically.
     */
    companion object {
        @JvmField val SmallSpacer = DialogButtonContent(0)
        @JvmField val LargeSpacer = DialogButtonContent(1)
        @JvmField val CancelLabel = DialogButtonContent(2)
        @JvmField val SecondCancelLabel = DialogButtonContent(3)
        @JvmField val ThirdCancelLabel = DialogButtonContent(4)
    }
}
