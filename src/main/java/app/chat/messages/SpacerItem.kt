/*
 * A stateless item lambda that emits an 8f spacer, unless changed masked by 0x51 equals 16 and E()
 * holds, in which case T() runs instead.
 */
package app.chat.messages

/** Вертикальный отступ 8 между элементами списка. */
object SpacerItem : (D.d_2, W.n_2, Int) -> Unit {
    override fun invoke(itemScope: D.d_2, composer: W.n_2, changed: Int) {
        if ((changed and 0x51) == 16 && (composer as W.s).E()) {
            (composer as W.s).T()
        } else {
            C.c_2.b(composer, androidx.compose.foundation.layout.d_2.e(i0.n_2.b, 8f))
        }
    }
}
