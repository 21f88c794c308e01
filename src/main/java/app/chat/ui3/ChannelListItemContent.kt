/*
 * Renders one entry of a lazily built channel list. The composer calls invoke with the item scope,
 * the item index, the composer itself and a change mask, and kind picks the layout. Kind 0 draws a
 * ChannelBanner, kind 1 draws a ChannelCard with false as its second argument, and any other kind
 * draws a ChannelCard with true. Each item looks up its Channel by index in channels. It is marked
 * selected when its id is in the set held by selectedIds.
 */
package app.chat.ui3

import com.midedor.shared.domain.model.Channel
import kotlin.Function4
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import app.navigation.NavigateAction

/**
 * Extends Lambda with arity 4 so it can be passed where a four-argument function is expected.
 * callbacks and state are handed unchanged to each ChannelItemLongPressAction it builds.
 */
class ChannelListItemContent(
    channels: ArrayList<*>,
    selectedIds: W.e0_2<*>,
    onChannelClick: NavigateAction,
    val callbacks: w0.a_2,
    val state: W.e0_2<*>,
    val kind: Int
) : Lambda<Any>(4), Function4<Any?, Any?, Any?, Any?, Any> {

    val channels: List<*> = channels
    val selectedIds: W.b1_2<*> = selectedIds
    /**
     * The constructor's NavigateAction is stored as a Function1. Each use casts it back to
     * NavigateAction.
     */
    val onChannelClick: Function1<*, *> = onChannelClick

    /**
     * All three branches share the same change check. With changed = 128 and the composer's
     * g(scope) and e(index) both false, dirty becomes 2 | 128 | 16 = 146, and masking with 0x93
     * keeps 146; if E() is then true, T() is called and nothing is drawn. If g(scope) were true
     * instead, dirty would be 148, the mask would give 144, and the item would render.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any {
        when (kind) {
            0 -> {
                val scope = p1 as D.d_2
                val index = (p2 as Number).toInt()
                val composer = p3 as W.n_2
                val changed = (p4 as Number).toInt()
                // Work out which of the item scope and index changed since the last composition
                var dirty = if ((changed and 6) == 0) {
                    (if ((composer as W.s).g(scope)) 4 else 2) or changed
                } else {
                    changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if ((composer as W.s).e(index)) 32 else 16)
                }
                if ((dirty and 0x93) == 146 && (composer as W.s).E()) {
                    composer.T()
                } else {
                    // index must fall inside channels and that element must be a Channel, or the
                    // lookup or the cast throws.
                    val channel = channels[index] as Channel
                    val impl = composer as W.s
                    // This Z call with the branch's constant is matched by q(false) after the
                    // content call. Keep the two paired around the content when editing.
                    impl.Z(389525731)
                    // The click and long-press wrappers get kind 2 here, kind 0 in the card branch
                    // with false, and kind 1 in the card branch with true.
                    ChatUiKt.ChannelBanner(
                        channel,
                        (selectedIds.value as Set<*>).contains(channel.id),
                        ChannelIdCallback(onChannelClick as NavigateAction, channel, 2),
                        ChannelItemLongPressAction(callbacks, channel, state, 2),
                        impl,
                        8
                    )
                    impl.q(false)
                }
            }
            1 -> {
                val scope = p1 as D.d_2
                val index = (p2 as Number).toInt()
                val composer = p3 as W.n_2
                val changed = (p4 as Number).toInt()
                // Work out which of the item scope and index changed since the last composition
                var dirty = if ((changed and 6) == 0) {
                    (if ((composer as W.s).g(scope)) 4 else 2) or changed
                } else {
                    changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if ((composer as W.s).e(index)) 32 else 16)
                }
                if ((dirty and 0x93) == 146 && (composer as W.s).E()) {
                    composer.T()
                } else {
                    val channel = channels[index] as Channel
                    val impl = composer as W.s
                    impl.Z(395779020)
                    ChatUiKt.ChannelCard(
                        channel,
                        false,
                        (selectedIds.value as Set<*>).contains(channel.id),
                        ChannelIdCallback(onChannelClick as NavigateAction, channel, 0),
                        ChannelItemLongPressAction(callbacks, channel, state, 0),
                        impl,
                        56
                    )
                    impl.q(false)
                }
            }
            else -> {
                val scope = p1 as D.d_2
                val index = (p2 as Number).toInt()
                val composer = p3 as W.n_2
                val changed = (p4 as Number).toInt()
                // Work out which of the item scope and index changed since the last composition
                var dirty = if ((changed and 6) == 0) {
                    (if ((composer as W.s).g(scope)) 4 else 2) or changed
                } else {
                    changed
                }
                if ((changed and 0x30) == 0) {
                    dirty = dirty or (if ((composer as W.s).e(index)) 32 else 16)
                }
                if ((dirty and 0x93) == 146 && (composer as W.s).E()) {
                    composer.T()
                } else {
                    val channel = channels[index] as Channel
                    val impl = composer as W.s
                    impl.Z(396761069)
                    ChatUiKt.ChannelCard(
                        channel,
                        true,
                        (selectedIds.value as Set<*>).contains(channel.id),
                        ChannelIdCallback(onChannelClick as NavigateAction, channel, 1),
                        ChannelItemLongPressAction(callbacks, channel, state, 1),
                        impl,
                        56
                    )
                    impl.q(false)
                }
            }
        }
        // Every path returns Unit, the skip path included, because Function4 is declared to return
        // Any.
        return Unit
    }
}
