// updateChangedFlags is only published for compiler-generated restart code
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.offlinecache.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import chat.BackButton
import components.ActionButton
import feed.FeedButton
import kotlin.jvm.functions.Function2

/**
 * Restart lambda that re-runs one of three button composables with the same onAction callback,
 * chosen by kind.
 */
class ProfileActionContent(
    val onAction: () -> Unit,
    val changedFlags: Int,
    val kind: Int
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // kind 0 gives ActionButton and 1 gives BackButton; any other value, such as 2 or -1,
        // falls to FeedButton. Each gets the stored mask with its lowest bit set.
        when (kind) {
            0 -> ActionButton(onAction, composer, updateChangedFlags(changedFlags or 1))
            1 -> BackButton(onAction, composer, updateChangedFlags(changedFlags or 1))
            else -> FeedButton(onAction, composer, updateChangedFlags(changedFlags or 1))
        }
    }
}
