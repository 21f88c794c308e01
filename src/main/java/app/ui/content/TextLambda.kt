/*
 * Replays the status screen's step badge when Compose restarts its group, passing every captured
 * field through unchanged and the stored flags with the force bit set.
 */
package app.ui.content

import androidx.compose.runtime.Composer
import app.state.ComposeUtils
import kotlin.jvm.functions.Function2

/**
 * TextLambda - recomposition callback for the step badge
 */
class TextLambda(
    private val fontSize: Int?,
    private val fontWeight: Boolean,
    private val color: Boolean,
    private val text: String?,
    private val lineHeight: Float,
    private val flags: Int
) : Function2<Composer, Int, Unit> {
    
    override fun invoke(composer: Composer, changedFlags: Int) {
        // Text is the only argument asserted non-null, so a null text fails here, while a null
        // fontSize is passed on.
        StatusScreen.stepBadge(
            fontSize = fontSize,
            fontWeight = fontWeight,
            color = color,
            text = text!!,
            lineHeight = lineHeight,
            composer = composer,
            changed = ComposeUtils.updateChangedFlags(flags or 0x1)
        )
    }
}
