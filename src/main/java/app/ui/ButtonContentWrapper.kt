/*
 * Composable lambda that re-invokes a button with its stored arguments. Kind 0 casts style to
 * ButtonStyle and calls ButtonKt.ButtonContent. Any other kind casts it to IconStyle and calls
 * ChatComposables.styledButton.
 */
package app.ui

import app.button.ButtonKt
import app.ui.chat2.ChatComposables
import app.style.IconStyle

class ButtonContentWrapper(
    val text: String,
    val onClick: () -> Unit,
    val modifier: i0.q_2,
    val style: Enum<*>,
    val enabled: Boolean,
    val loading: Boolean,
    val changedFlags: Int,
    val defaultFlags: Int,
    val kind: Int,
) : (W.n_2, Int) -> Unit {
    override fun invoke(composer: W.n_2, changed: Int) {
        // The caller's changed value is not read. The flags come from the stored changedFlags with
        // bit 1 set, passed through W.d_2.V.
        val newChanged = W.d_2.V(changedFlags or 1)
        // style must match the kind's expected enum, or the cast throws ClassCastException.
        when (kind) {
            0 -> ButtonKt.ButtonContent(
                text,
                onClick,
                modifier, style as ButtonStyle,
                enabled,
                loading,
                composer,
                newChanged,
                defaultFlags
            )

            else -> ChatComposables.styledButton(
                text,
                onClick,
                modifier,
                style as IconStyle,
                enabled,
                loading,
                composer,
                newChanged,
                defaultFlags
            )
        }
    }
}
