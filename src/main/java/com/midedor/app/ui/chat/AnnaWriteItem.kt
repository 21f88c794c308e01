/*
 * Renders a button that starts a direct message with the Anna target and shows loading while a DM
 * is being created.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.midedor.app.viewmodel.ChatListUiState
import com.midedor.app.viewmodel.ChatListViewModel
import com.midedor.app.viewmodel.DmTarget

internal class AnnaWriteItem(
    private val uiState: ChatListUiState,
    private val chatListViewModel: ChatListViewModel,
    private val onChannelClick: (String) -> Unit,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        WriteToAnnaButton(
            isLoading = uiState.isCreatingDm,
            onClick = {
                chatListViewModel.openDirectMessage(DmTarget.ANNA) { channelId ->
                    onChannelClick(channelId)
                }
            }
        )
    }
}
