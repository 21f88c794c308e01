/*
 * Handles a tap on one of the chat shortcuts by building an OpenChannelDialogJob for a chosen
 * ChatTabType and handing it to G6.A.r. ChannelToggleContent builds kind 0 for its primary
 * shortcut and kind 1 for its secondary one.
 */
package app.chat.ui3

import callbacks.OpenChannelCallback
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import app.navigation.NavigateAction
import app.chat.ChatListViewModel
import app.chat.ChatTabType
import app.chat.OpenChannelDialogJob

/**
 * kind 0 opens the MIDEDOR tab with callback kind 1. Any other kind opens ANNA with callback kind
 * 2.
 */
class ChatListNavigation(
    val viewModel: ChatListViewModel,
    onChannelClick: NavigateAction,
    val kind: Int
) : Function0<Unit> {

    /**
     * Kept as a Function1, and cast back to NavigateAction when the OpenChannelCallback is built.
     */
    val onChannelClick: Function1<*, *> = onChannelClick

    /**
     * Each call builds a fresh callback and job, so repeated taps start one job each. Both
     * branches pass null as the job's last argument and 3 to G6.A.r.
     */
    override fun invoke() {
        when (kind) {
            0 -> {
                val vm = viewModel
                val type = ChatTabType.MIDEDOR
                val callback = OpenChannelCallback(onChannelClick as NavigateAction, 1)
                // Launched in the view model's scope
                G6.A.r(androidx.lifecycle.a0_2.j(vm), null, null, OpenChannelDialogJob(
                    vm,
                    type,
                    callback,
                    null
                ), 3)
            }
            else -> {
                val vm = viewModel
                val type = ChatTabType.ANNA
                val callback = OpenChannelCallback(onChannelClick as NavigateAction, 2)
                // Launched in the view model's scope
                G6.A.r(androidx.lifecycle.a0_2.j(vm), null, null, OpenChannelDialogJob(
                    vm,
                    type,
                    callback,
                    null
                ), 3)
            }
        }
    }
}
