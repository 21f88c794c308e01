/*
 * Builds the chat list screen from two view models. ChatListViewModel supplies the channel lists,
 * load state and muted ids, and AuthViewModel's DM permissions are pushed into it through keyed
 * effects. On first composition the screen loads and revalidates, and a lifecycle observer
 * forwards resume and pause events to the view model. The body shows a spinner, one of two error
 * views, or the refreshable list. A long press stores the channel in local state, which keeps the
 * mute sheet open until it is dismissed.
 */
package com.midedor.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.midedor.app.monitoring.BreadcrumbOnLaunch
import com.midedor.app.ui.components.CalmButton
import com.midedor.app.ui.components.EmptyState
import com.midedor.app.ui.theme.CalmSpeechTheme
import com.midedor.app.ui.theme.DmSerifDisplay
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ChatListViewModel
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelType

/**
 * The chat list: public and premium channels, the "write to" cards the account may use, then the
 * direct dialogs. Long press opens the mute sheet; pull down refreshes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatListScreen(
    chatListViewModel: ChatListViewModel,
    authViewModel: AuthViewModel,
    onChannelClick: (String) -> Unit,
) {
    BreadcrumbOnLaunch("ChatList")
    val colors = CalmSpeechTheme.colors
    // uiState, publicChannels and dmChannels are read as plain properties, while mutedChannelIds
    // is collected as a flow. The former trigger recomposition only if they are backed by Compose
    // state.
    val uiState = chatListViewModel.uiState
    val authState = authViewModel.uiState

    // Keyed on Unit, so this runs once each time the screen enters composition: ensureLoaded
    // first, then revalidateChatList.
    LaunchedEffect(Unit) {
        chatListViewModel.ensureLoaded()
        revalidateChatList(chatListViewModel)
    }
    // The DM permissions come from the signed-in user and follow its changes.
    LaunchedEffect(authState.canDmAdmin) { chatListViewModel.setCanDmAdmin(authState.canDmAdmin) }
    // Each flag has its own key, so a change to one re-sends only that flag. Both run on first
    // composition with the current values.
    LaunchedEffect(authState.canDmAnna) { chatListViewModel.setCanDmAnna(authState.canDmAnna) }

    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the owner; the observer is removed when the screen leaves, so a gone screen does
    // not keep the faster polling.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only resume and pause are forwarded. If the screen is already resumed when the
                // observer is added, the lifecycle replays ON_RESUME to it, so onScreenResumed
                // still runs on first show.
                Lifecycle.Event.ON_RESUME -> chatListViewModel.onScreenResumed()
                Lifecycle.Event.ON_PAUSE -> chatListViewModel.onScreenPaused()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Collected as state, so toggling a mute redraws each card's icon and badge colour without
    // reloading the channels.
    val mutedChannelIds = chatListViewModel.mutedChannelIds.collectAsState()
    // Plain remember, so an open sheet is lost on configuration change.
    val longPressedChannel = remember { mutableStateOf<Channel?>(null) }
    val haptic = LocalHapticFeedback.current

    val groups = chatListViewModel.publicChannels
    val direct = chatListViewModel.dmChannels

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Чаты",
                color = colors.textPrimary,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = DmSerifDisplay,
            )
        }
        val error = uiState.error
        // The placeholder and the error view appear only while no channels are known; a reload or
        // an error with channels on screen keeps showing the list.
        if (uiState.isLoading && uiState.channels.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = colors.primary)
            }
        } else if (error != null && uiState.channels.isEmpty()) {
            // The moderation view is chosen by a substring match on the error text, so changing
            // that message's wording sends it to the generic retry view instead.
            if (error.contains("модерации")) {
                // An account still under moderation can re-check its status from here.
                Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    EmptyState(
                        icon = Icons.Filled.Lock,
                        title = "Не удалось загрузить чаты",
                        subtitle = error,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Here the button calls checkVerificationStatus and shows progress from
                    // isCheckingStatus. The generic view below retries loadChannels with no
                    // loading state.
                    CalmButton(
                        text = "Обновить статус",
                        onClick = { chatListViewModel.checkVerificationStatus() },
                        modifier = Modifier.fillMaxWidth(),
                        loading = uiState.isCheckingStatus,
                    )
                    Spacer(Modifier.height(24.dp))
                }
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    EmptyState(
                        icon = Icons.Filled.Warning,
                        title = "Не удалось загрузить чаты",
                        subtitle = error,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    CalmButton(
                        text = "Повторить",
                        onClick = { chatListViewModel.loadChannels() },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Spacer(Modifier.height(24.dp))
                }
            }
        } else {
            // Pull-to-refresh calls refresh, and isRefreshing drives its indicator. This is
            // separate from isLoading, which replaces the list only while it is empty.
            PullToRefreshBox(
                isRefreshing = uiState.isRefreshing,
                onRefresh = { chatListViewModel.refresh() },
                modifier = Modifier.fillMaxSize(),
            ) {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // LazyColumn rejects duplicate keys, so channel ids must be unique across
                    // both lists.
                    items(groups, key = { it.id }) { channel ->
                        val onClick = if (channel.type == ChannelType.PREMIUM) {
                            // Premium and other public channels get different click and long-press
                            // action objects. Each takes the callback and the channel; the
                            // long-press ones also take the haptics and the sheet state.
                            ChannelClickAction13(onChannelClick, channel)
                        } else {
                            ChannelClickAction3(onChannelClick, channel)
                        }
                        val onLongPress = if (channel.type == ChannelType.PREMIUM) {
                            ChannelLongPressAction13(haptic, channel, longPressedChannel)
                        } else {
                            ChannelLongPressAction3(haptic, channel, longPressedChannel)
                        }
                        // isDm = false gives group channels the channel-avatar shape instead of a
                        // circle.
                        DmChannelCard(
                            channel = channel,
                            isDm = false,
                            isMuted = mutedChannelIds.value.contains(channel.id),
                            onClick = onClick,
                            onLongPress = onLongPress,
                        )
                    }
                    // The write cards read canDmAdmin and canDmAnna from uiState, not from
                    // authState. The effects above pass the auth values into the view model.
                    if (uiState.canDmAdmin) {
                        item(key = "write_midedor") {
                            // The item builder's result is called right away with this item's
                            // LazyItemScope.
                            MidedorWriteItem(uiState, chatListViewModel, onChannelClick).invoke(this)
                        }
                    }
                    if (uiState.canDmAnna) {
                        item(key = "write_anna") {
                            AnnaWriteItem(uiState, chatListViewModel, onChannelClick).invoke(this)
                        }
                    }
                    // Direct dialogs come after the write cards and are drawn with isDm = true, so
                    // their avatars are circles.
                    items(direct, key = { it.id }) { channel ->
                        DmChannelCard(
                            channel = channel,
                            isDm = true,
                            isMuted = mutedChannelIds.value.contains(channel.id),
                            onClick = ChannelClickAction10(onChannelClick, channel),
                            onLongPress = ChannelLongPressAction10(haptic, channel, longPressedChannel),
                        )
                    }
                    // Adds 16dp after the last card so it does not sit flush with the bottom edge.
                    item(key = "bottom_space") { Spacer(Modifier.height(16.dp)) }
                }
            }
        }
    }

    // Read once into a local so the null check smart-casts.
    val channel = longPressedChannel.value
    if (channel != null) {
        // The sheet reads mute status from the collected ids, so after onToggleMute it shows the
        // new state while still open. Dismissing clears the stored channel, which removes the
        // sheet.
        ChatListLongPressSheet(
            channelId = channel.id,
            channelName = channel.name,
            isMuted = mutedChannelIds.value.contains(channel.id),
            onToggleMute = { chatListViewModel.toggleMute(channel.id) },
            onDismiss = { longPressedChannel.value = null },
        )
    }
}
