/*
 * Stores every argument of a ComposeHelpers2.TextField call and replays them when Compose invokes
 * the lambda, so the field recomposes with the same inputs.
 */
package app.ui.widgets

import J.a0_2
import J.b0_2
import V0.I_2
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import app.chat.ui3.ComposeHelpers2

class TextFieldRecomposer(
    private val value: String,
    private val onValueChange: (String) -> Unit,
    private val modifier: Modifier,
    private val hint: String,
    private val label: String,
    private val supportingText: String,
    private val isEnabled: Boolean,
    private val isReadOnly: Boolean,
    private val textStyle: I_2,
    private val deletePostContinuation: b0_2,
    private val fetchAndCachePostContinuation: a0_2,
    private val content: @Composable () -> Unit,
    private val block: String,
    private val changed: Int,
    private val changed1: Int,
    private val defaultMask: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Only the first flag word gets its low force bit set. The second goes through
     * updateChangedFlags unchanged, and defaultMask is passed through as stored.
     */
    override fun invoke(composer: Composer, force: Int) = ComposeHelpers2.TextField(value, onValueChange, modifier, hint, label, supportingText, isEnabled, isReadOnly, textStyle, deletePostContinuation, fetchAndCachePostContinuation, content, block, composer, updateChangedFlags(changed or 1), updateChangedFlags(changed1), defaultMask)
}
