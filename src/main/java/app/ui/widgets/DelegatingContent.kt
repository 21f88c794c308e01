/*
 * Forwards a recomposition call to one of three composables chosen by kind. Kind 0 reads source as
 * a Modifier, 1 as a NetworkMonitor, and any other value as a String.
 */
package app.ui.widgets

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import app.feed.PostContentKt
import app.chat.ui3.ChatScreens
import app.chat.ui3.ChatUiHelpers
import app.probe.NetworkMonitor

class DelegatingContent(
    private val source: Any,
    private val flag: Boolean,
    private val changed: Int,
    private val defaultMask: Int,
    private val kind: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, force: Int) = when (kind) {
        // ORing 1 sets the low bit, which Compose reads as a forced recomposition, before
        // updateChangedFlags. A source of the wrong type for its kind fails the cast and throws.
        0 -> ChatScreens.LoadingIndicator(source as Modifier, flag, composer, updateChangedFlags(changed or 1), defaultMask)
        1 -> ChatUiHelpers.NetworkStatusBanner(source as NetworkMonitor, flag, composer, updateChangedFlags(changed or 1), defaultMask)
        else -> PostContentKt.HighlightedLine(source as String, flag, composer, updateChangedFlags(changed or 1), defaultMask)
    }
}
