package app.chat.ui3

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import app.navigation.NavigateAction
import app.chat.ChatListUiState
import app.chat.ChatListViewModel

/**
 * kind 0 shows the primary shortcut bound to ChatListNavigation kind 0 (MIDEDOR). Any other kind
 * shows the secondary shortcut bound to kind 1 (ANNA).
 */
class ChannelToggleContent(
    val settings: ChatListUiState,
    val viewModel: ChatListViewModel,
    onChannelClick: NavigateAction,
    val kind: Int
) : Function3<Any?, Any?, Any?, Any> {

    val onChannelClick: Function1<*, *> = onChannelClick

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        when (kind) {
            0 -> {
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                // Nothing changed since the last composition: skip this group
                if ((changed and 0x51) == 16 && (composer as W.s).E()) {
                    composer.T()
                } else {
                    // isRefreshing is read from settings each time this branch composes, so the
                    // item follows whatever that state object holds at that moment.
                    val isRefreshing = settings.isRefreshing
                    // A new ChatListNavigation is created on every composition of this branch. It
                    // carries onChannelClick cast back to NavigateAction.
                    ChatUiKt.PrimaryShortcutItem(
                        isRefreshing,
                        ChatListNavigation(viewModel, onChannelClick as NavigateAction, 0),
                        composer,
                        48
                    )
                }
            }
            else -> {
                val composer = p2 as W.n_2
                val changed = (p3 as Number).toInt()
                // Nothing changed since the last composition: skip this group
                if ((changed and 0x51) == 16 && (composer as W.s).E()) {
                    composer.T()
                } else {
                    val isRefreshing = settings.isRefreshing
                    ChatUiKt.SecondaryShortcutItem(
                        isRefreshing,
                        ChatListNavigation(viewModel, onChannelClick as NavigateAction, 1),
                        composer,
                        0
                    )
                }
            }
        }
        return Unit
    }
}
