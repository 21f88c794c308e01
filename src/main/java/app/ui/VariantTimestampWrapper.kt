/*
 * Composable lambda that calls LayoutUtils.MessageItem with its stored variant, highlight flag,
 * timestamp, modifier and two texts.
 */
package app.ui

import app.ui.login.LayoutUtils

class VariantTimestampWrapper(
    val variant: MessageVariant,
    val highlighted: Boolean,
    val timestamp: String,
    val modifier: i0.q_2,
    val primaryText: String,
    val secondaryText: String,
    val changed: Int,
    val changed2: Int,
    val kind: Int
) : (W.n_2, Int) -> Unit {
    override fun invoke(composer: W.n_2, callerChanged: Int) {
        val variant = variant
        val highlighted = highlighted
        val timestamp = timestamp
        val modifier = modifier

        // The flags are changed with bit 1 set through W.d_2.V; changed2 goes through unchanged,
        // and callerChanged is not read.
        val key = W.d_2.V(changed or 1)
        LayoutUtils.MessageItem(
            variant,
            highlighted,
            timestamp,
            modifier,
            primaryText,
            secondaryText,
            composer,
            key,
            changed2
        )
    }
}
