/*
 * Acts as a composable lambda that takes a receiver scope, a composer and an Int of change flags.
 * Unless the flags and the composer allow skipping, it calls Q3.a_2.d with the layout arguments
 * and a new MessagesLoadedAction built from every captured value. When skipping is allowed it
 * calls T() on the composer instead.
 */
package app.chat.ui3

import W.b1_2
import androidx.compose.foundation.layout.d_2
import app.callbacks.ListCallback
import app.chat.ChatListUiState
import app.chat.ChatListViewModel

/**
 * Content of the pull-to-refresh box: a padded list whose items are spaced by 10.
 */
class PullToRefreshContent(
    items: ArrayList<*>,
    users: ArrayList<*>,
    isRefreshing: Boolean,
    refreshState: ChatListUiState,
    state: W.e0_2,
    onRefresh: ListCallback,
    listState: w0.a_2,
    selectedState: W.e0_2,
    viewModel: ChatListViewModel
) : Function3<C.u_2, W.n_2, Int, Unit> {
    /**
     * Values are kept under wider declared types and cast back to ArrayList, W.e0_2 and
     * ListCallback in invoke, so passing other runtime types in would throw ClassCastException
     * there.
     */
    @JvmField val items: List<*> = items
    @JvmField val users: List<*> = users
    @JvmField val isRefreshing: Boolean = isRefreshing
    @JvmField val refreshState: ChatListUiState = refreshState
    @JvmField val state: b1_2 = state
    @JvmField val onRefresh: Function1<*, *> = onRefresh
    @JvmField val listState: w0.a_2 = listState
    @JvmField val selectedState: W.e0_2 = selectedState
    @JvmField val viewModel: ChatListViewModel = viewModel

    /**
     * Example: i = 16 masks to 16, so skipping depends only on E(); i = 17 masks to 17 and always
     * forces the call.
     */
    override fun invoke(receiverScope: C.u_2, composer: W.n_2, i: Int) {
        // Skip only when nothing changed and the composer allows skipping.
        if ((i and 0x51) != 16 || !(composer as W.s).E()) {
            Q3.a_2.d(
                d_2.c,
                null,
                C.t0_2(16f, 4f, 16f, 4f),
                false,
                C.g_2(10f),
                null,
                null,
                false,
                MessagesLoadedAction(
                    this.items as ArrayList<*>,
                    this.users as ArrayList<*>,
                    this.isRefreshing,
                    this.refreshState,
                    this.state as W.e0_2,
                    this.onRefresh as ListCallback,
                    this.listState,
                    this.selectedState,
                    this.viewModel
                ),
                composer,
                24966,
                234
            )
        } else {
            (composer as W.s).T()
        }
    }
}
