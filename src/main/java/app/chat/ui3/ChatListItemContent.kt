/*
 * Supplies the content of one slot for a composable parent, and reads its four generic fields
 * differently by kind. Kinds 0 and 1 treat them as a Channel, a holder whose value is a set of
 * selected ids, a callbacks object and a state holder, then draw a ChannelCard with false as its
 * second argument. Any other kind treats them as feed UI state, a list, auth state and a feed view
 * model, and lays out a FeedPostsContent through Q3.a_2.d.
 */
package app.chat.ui3

import com.midedor.shared.domain.model.Channel
import feed.FeedPostsContent
import kotlin.Function3
import app.navigation.NavigateAction
import app.chat.AuthUiState
import viewmodel.FeedUiState
import viewmodel.FeedViewModel

class ChatListItemContent(
    val first: Any?,
    val second: Any?,
    val onClick: Function1<*, *>,
    val third: Any?,
    val fourth: Any?,
    val kind: Int
) : Function3<Any?, Any?, Any?, Any> {

    /**
     * The change mask 0x51 is 81, and the early return needs the masked value to equal 16. So
     * changed = 16 returns early when E() is true, while changed = 17 or 80 always goes on to
     * draw.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        // Kinds 0 and 1 differ only in the kind number passed to the click action.
        when (kind) {
            0 -> {
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                // Nothing changed since the last composition: skip this group
                if ((changed and 0x51) == 16) {
                    val impl = composer as W.s
                    if (impl.E()) {
                        impl.T()
                        return Unit
                    }
                }
                // second must be a W.b1_2 whose value is a Set, or these casts throw. Membership
                // of channel.id in that set gives the card its selected flag.
                val selectedIds = (second as W.b1_2<*>).value as Set<*>
                val channel = first as Channel
                val isSelected = selectedIds.contains(channel.id)
                val clickAction = ChannelClickAction(onClick as NavigateAction, channel, 0)
                // Unlike in ChannelListItemContent, the long-press wrapper here takes no kind
                // argument.
                val longPressAction = ChannelLongPressAction(third as w0.a_2, channel, fourth as W.e0_2<*>)
                ChatUiKt.ChannelCard(channel, false, isSelected, clickAction, longPressAction, composer, 56)
            }
            1 -> {
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                // Nothing changed since the last composition: skip this group
                if ((changed and 0x51) == 16) {
                    val impl = composer as W.s
                    if (impl.E()) {
                        impl.T()
                        return Unit
                    }
                }
                val selectedIds = (second as W.b1_2<*>).value as Set<*>
                val channel = first as Channel
                val isSelected = selectedIds.contains(channel.id)
                val clickAction = ChannelClickAction(onClick as NavigateAction, channel, 1)
                val longPressAction = ChannelLongPressAction(third as w0.a_2, channel, fourth as W.e0_2<*>)
                ChatUiKt.ChannelCard(channel, false, isSelected, clickAction, longPressAction, composer, 56)
            }
            else -> {
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                // Nothing changed since the last composition: skip this group
                if ((changed and 0x51) == 16) {
                    val impl = composer as W.s
                    if (impl.E()) {
                        impl.T()
                        return Unit
                    }
                }
                val modifier = androidx.compose.ui.platform.a_2.a(
                    androidx.compose.foundation.layout.d_2.c,
                    "feed_posts_list"
                )
                // The padding is passed as 16, 4, 16, 4. A spacing of 12 goes to Q3.a_2.d as its
                // fifth argument.
                val horizontal = 16f
                val vertical = 4f
                val contentPadding = C.t0_2(horizontal, vertical, horizontal, vertical)
                val defaultArrangement: C.b_2 = C.j.a
                val spacing = C.g_2(12f)
                // The FeedPostsContent built from the four fields is passed as the content
                // argument. The casts only hold when this kind was constructed with feed values in
                // those slots.
                Q3.a_2.d(
                    modifier, null, contentPadding, false, spacing, null, null, false,
                    FeedPostsContent(
                        first as FeedUiState,
                        second as List<*>,
                        onClick as NavigateAction,
                        third as AuthUiState,
                        fourth as FeedViewModel
                    ),
                    composer, 24966, 234
                )
            }
        }
        return Unit
    }
}
