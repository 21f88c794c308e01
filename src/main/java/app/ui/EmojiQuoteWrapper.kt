/*
 * Composable lambda with two modes chosen by constructor. The emoji constructor sets kind 0 and
 * later calls ComposeHelpers.EmojiButton. The ReplyQuote constructor sets kind 1 and calls
 * ReplyQuoteKt.ReplyQuoteBlock. invoke casts item back to the type its kind stores.
 */
package app.ui

import app.chat.ui3.ReplyQuote
import app.chat.ui3.ReplyQuoteKt
import app.util.ComposeHelpers

class EmojiQuoteWrapper : (W.n_2, Int) -> Unit {
    val kind: Int
    /**
     * Either the emoji String (kind 0) or the ReplyQuote (kind 1).
     */
    val item: Any
    /**
     * In kind 0 this is passed as EmojiButton's second argument. In kind 1 it is the source of the
     * flags, with bit 1 set.
     */
    val changed: Int
    val enabled: Boolean
    val modifier: i0.q_2
    val onClick: () -> Unit
    /**
     * In kind 0 this is the source of the flags, with bit 1 set. In kind 1 it is passed through
     * unchanged as the last argument.
     */
    val changed2: Int

    constructor(
        emoji: String,
        changed: Int,
        enabled: Boolean,
        modifier: i0.q_2,
        onClick: () -> Unit,
        changed2: Int
    ) {
        kind = 0
        item = emoji
        this.changed = changed
        this.enabled = enabled
        this.modifier = modifier
        this.onClick = onClick
        this.changed2 = changed2
    }

    constructor(
        quote: ReplyQuote,
        enabled: Boolean,
        onClick: () -> Unit,
        modifier: i0.q_2,
        changed: Int,
        changed2: Int
    ) {
        kind = 1
        item = quote
        this.enabled = enabled
        this.onClick = onClick
        this.modifier = modifier
        this.changed = changed
        this.changed2 = changed2
    }

    /**
     * callerChanged is never read; both branches take their flags only from the stored values.
     */
    override fun invoke(composer: W.n_2, callerChanged: Int) {
        when (kind) {
            0 -> {
                val emoji = item as String
                val enabled = enabled
                val onClick = onClick
                val modifier = modifier

                val newChanged = W.d_2.V(changed2 or 1)
                ComposeHelpers.EmojiButton(emoji, changed, enabled, modifier, onClick, composer, newChanged)
            }

            else -> {
                val quote = item as ReplyQuote
                val enabled = enabled
                val onClick = onClick
                val modifier = modifier

                val newChanged = W.d_2.V(changed or 1)
                ReplyQuoteKt.ReplyQuoteBlock(
                    quote,
                    enabled,
                    onClick,
                    modifier,
                    composer,
                    newChanged,
                    changed2
                )
            }
        }
    }
}
