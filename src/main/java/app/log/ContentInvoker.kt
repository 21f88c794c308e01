/*
 * Acts as a Compose restart callback that re-runs one of six composables with the captured tag,
 * choosing it by an integer kind.
 */
package app.log

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import app.chat.ui3.SectionHeader
import app.feed.CredoSection
import app.feed.ReviewsCta
import app.media.ui.posterImage
import app.ui.chat.showTypingIndicator
import app.ui.common.TagField

/**
 * Recomposition callback: re-invokes the composable selected by [kind] with the captured [tag].
 **/
public class ContentInvoker(private val tag: String, private val flags: Int, private val kind: Int) : Function2<Composer, Int, Unit> {
  override fun invoke(
    composer: Composer,
    changed: Int
  ) {
    // Kinds 0 to 4 each map to a fixed composable, and any other value, including negatives, goes
    // to SectionHeader. Every branch ORs 1 into the stored flags before updateChangedFlags, so
    // flags 6 becomes 7.
    when (kind) {
        2 -> showTypingIndicator(tag, composer, updateChangedFlags(flags or 1))
        1 -> posterImage(tag, composer, updateChangedFlags(flags or 1))
        0 ->  TagField(tag, composer, updateChangedFlags(flags or 1))
        4 -> CredoSection(tag, composer, updateChangedFlags(flags or 1))
        3 -> ReviewsCta(tag, composer, updateChangedFlags(flags or 1))
        else ->  SectionHeader(tag, composer, updateChangedFlags(flags or 1))
    }
  }
}
