/*
 * Shows a button that asks the view model to open a direct message with the Midedor target and
 * then opens the returned channel.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.midedor.app.viewmodel.ChatListUiState
import com.midedor.app.viewmodel.ChatListViewModel
import com.midedor.app.viewmodel.DmTarget

internal class MidedorWriteItem(
    private val uiState: ChatListUiState,
    private val chatListViewModel: ChatListViewModel,
    private val onChannelClick: (String) -> Unit,
) {
    @Composable
    fun invoke(item: LazyItemScope) {
        WriteToMidedorButton(
            isLoading = uiState.isCreatingDm,
            null,
            onClick = {
                chatListViewModel.openDirectMessage(DmTarget.MIDEDOR) { channelId ->
                    onChannelClick(channelId)
                }
            }
        )
    }
}
