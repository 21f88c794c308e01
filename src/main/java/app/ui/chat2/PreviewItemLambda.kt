/*
 * Renders one of five preview entries, chosen by the index fixed at construction, by passing a
 * label and the matching ButtonPreviewItems content to MessageBubbleItem with the same composer
 * and the same trailing integer. The companion holds one shared instance per index, and any index
 * other than 0 to 3 falls through to the reaction chip entry.
 */
package app.ui.chat2

import D.d_2
import W.n_2
import W.s

class PreviewItemLambda(val index: Int) : Function3<d_2, n_2?, Int, Unit> {

    override operator fun invoke(lazyItemScope: d_2, composer: n_2?, int: Int) {
        // Skip when the composer reports nothing changed
        if ((int and 0x51) == 16 && (composer as s).E()) {
            // The && short-circuits, so composer is cast to s only when the masked flags equal 16,
            // and that cast lets T() be called here without another cast.
            composer.T()
            return
        }
        when (index) {
            0 -> {
                MessageBubbleItem("MarMessageBubble", ButtonPreviewItems.messageBubble, composer, 54)
            }
            1 -> {
                MessageBubbleItem("MarButton", ButtonPreviewItems.button, composer, 54)
            }
            2 -> {
                MessageBubbleItem("MarTextField", ButtonPreviewItems.textField, composer, 54)
            }
            3 -> {
                MessageBubbleItem("MarChannelRow", ButtonPreviewItems.channelRow, composer, 54)
            }
            else -> {
                // Index 4 and every other value, negatives included, land here, not just
                // REACTION_CHIP.
                MessageBubbleItem("MarReactionChip", ButtonPreviewItems.reactionChip, composer, 54)
            }
        }
    }

    companion object {
        val MESSAGE_BUBBLE: PreviewItemLambda = PreviewItemLambda(0)
        val BUTTON: PreviewItemLambda = PreviewItemLambda(1)
        val TEXT_FIELD: PreviewItemLambda = PreviewItemLambda(2)
        val CHANNEL_ROW: PreviewItemLambda = PreviewItemLambda(3)
        val REACTION_CHIP: PreviewItemLambda = PreviewItemLambda(4)
    }
}
