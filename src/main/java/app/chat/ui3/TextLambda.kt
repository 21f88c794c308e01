/*
 * Fields hold one ChannelLabel call's text, its emphasized and secondary flags, and two masks;
 * only the changed mask is altered on the way through.
 */
package app.chat.ui3

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Re-runs ChannelLabel with its captured arguments and default mask on recomposition.
class TextLambda(
    private val text: String,
    private val emphasized: Boolean,
    private val secondary: Boolean,
    private val changed: Int,
    private val defaults: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * changed gets its lowest bit set before updateChangedFlags, while defaults is passed on as
     * captured.
     */
    override fun invoke(composer: Composer?, force: Int) {
        ChannelLabel(
            text = this.text,
            emphasized = this.emphasized,
            secondary = this.secondary,
            composer,
            updateChangedFlags(this.changed or 1),
            this.defaults,
        )
    }
}
