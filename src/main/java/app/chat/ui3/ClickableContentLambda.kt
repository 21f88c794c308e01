/*
 * Captures a selected flag, a click callback and a change mask; kind decides which of three
 * composables receives them when invoke runs with a composer.
 */
package app.chat.ui3

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

// Re-runs one of the selectable content composables with its captured arguments on recomposition.
class ClickableContentLambda(
    private val selected: Boolean,
    private val onClick: () -> Unit,
    private val changed: Int,
    private val kind: Int,
) : Function2<Composer?, Int, Unit> {

    override fun invoke(composer: Composer?, force: Int) {
        // kind 0 calls ContentContainer and 1 calls ChannelContent. Any other value, including
        // negatives, calls ModerationNotice, which gets onClick as its onCheckStatus. Every branch
        // sets the mask's lowest bit before updateChangedFlags.
        when (this.kind) {
            0 -> ContentContainer(
                selected = this.selected,
                onClick = this.onClick,
                composer,
                updateChangedFlags(this.changed or 1),
            )
            1 -> ChannelContent(
                selected = this.selected,
                onClick = this.onClick,
                composer,
                updateChangedFlags(this.changed or 1),
            )
            else -> ModerationNotice(
                selected = this.selected,
                onCheckStatus = this.onClick,
                composer,
                updateChangedFlags(this.changed or 1),
            )
        }
    }
}
