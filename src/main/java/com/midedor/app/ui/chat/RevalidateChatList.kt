/*
 * Suspends until the view model's screen-triggered revalidation returns, so it must be called from
 * a coroutine.
 */
package com.midedor.app.ui.chat

import com.midedor.app.viewmodel.ChatListViewModel

internal suspend fun revalidateChatList(chatListViewModel: ChatListViewModel) {
    chatListViewModel.revalidateFromScreen()
}
