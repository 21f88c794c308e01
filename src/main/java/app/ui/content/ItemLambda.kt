/*
 * Replays one of five single-argument composables when Compose restarts their group: an FAQ row, a
 * profile card, an attachment thumbnail, a reaction picker or a comment. The type tag picks the
 * callee, and the one untyped item is cast to that callee's parameter type, so the caller must
 * pair tag and item correctly. Flags captured at construction are forwarded with the force bit
 * set.
 */
package app.ui.content

import androidx.compose.runtime.Composer
import app.chat.ProfileViewModel
import app.chat.model.Attachment
import app.chat.ui2.AttachmentViews
import app.chat.ui3.ReactionPicker
import app.state.ComposeUtils
import app.feed.PostContent
import app.offlinecache.ui.ProfileCard
import com.midedor.shared.domain.model.Comment
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

/**
 * Recomposition callback for composables that take a single item.
 */
class ItemLambda(
    private val flags: Int,
    private val type: Int,
    private val item: Any?
) : Function2<Composer, Int, Unit> {
    
    override fun invoke(composer: Composer, changedFlags: Int) {
        // A tag outside 0 to 3 falls to the comment branch, where any item that is not a Comment
        // fails the cast. A null item fails in every branch, because each cast is to a non-null
        // type.
        when (type) {
            0 -> StatusScreen.faqItem(
                item = item as FaqItem,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
            1 -> ProfileCard(
                profileViewModel = item as ProfileViewModel,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
            2 -> AttachmentViews.attachmentThumbnail(
                attachment = item as Attachment,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
            // In this branch the item is the selection callback rather than data.
            3 -> ReactionPicker.showReactionPicker(
                onSelect = item as Function1<*, *>,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
            else -> PostContent.CommentItem(
                comment = item as Comment,
                composer = composer,
                changed = ComposeUtils.updateChangedFlags(flags or 0x1)
            )
        }
    }
}
