/*
 * Builds the chat room screen by reading ChatRoomViewModel state and passing it into a header, an
 * animated search bar, tag banners, the message list, the composer, overlays, dialogs and sheets.
 * User actions are sent back to the ViewModel. Composer text, caret position and the open/closed
 * state of each sheet or dialog are local remembered values, and a nullable id or URL marks each
 * overlay as visible. One muted, looping ExoPlayer is built per composition and shared with every
 * video bubble through LocalSharedExoPlayer. It is released when the screen leaves composition.
 * Channel setup assigns the deeplink target before it calls initChannel.
 */
package com.midedor.app.ui.chat

import android.Manifest
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.LifecycleEventObserver
import com.midedor.app.notification.push.PushTokenRegistration
import com.midedor.app.ui.chat.bubble.LocalSharedExoPlayer
import com.midedor.app.ui.chat.components.ActiveTagBanner
import com.midedor.app.ui.chat.components.ChatComposerSection
import com.midedor.app.ui.chat.components.ChatContentArea
import com.midedor.app.ui.chat.components.ChatHeader
import com.midedor.app.ui.chat.components.ChatMediaPickerEffects
import com.midedor.app.ui.chat.components.rememberChatMediaPickerState
import com.midedor.app.ui.chat.components.rememberChatScrollState
import com.midedor.app.ui.chat.components.ForwardChannelPickerDialog
import com.midedor.app.ui.chat.components.HashtagMessagesSheet
import com.midedor.app.ui.chat.components.ReadByListBottomSheet
import com.midedor.app.ui.chat.components.TagFilterBar
import com.midedor.app.ui.components.OfflineBanner
import com.midedor.app.ui.moderation.ReportContentSheet
import com.midedor.app.viewmodel.AuthViewModel
import com.midedor.app.viewmodel.ChatRoomViewModel
import com.midedor.app.viewmodel.ModerationViewModel
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.jobs.metrics.PerfMetricsCollector
import com.midedor.shared.wire.dto.ReportTargetType
import kotlinx.coroutines.launch
import org.koin.androidx.compose.koinViewModel

/**
 * Thin composition root for the chat room screen.
 * All UI sections are delegated to [components]:
 *   - ChatHeader, ChatContentArea, ChatComposerSection, overlay composables
 *   - rememberChatScrollState (scroll + search-nav logic)
 *   - rememberChatMediaPickerState (media/voice/video permissions)
 */
    @Composable
fun ChatRoomScreen(
    channelId: String,
    chatRoomViewModel: ChatRoomViewModel,
    onBackClick: () -> Unit,
    onNavigateToPost: (String) -> Unit = {},
    authViewModel: AuthViewModel = koinViewModel(),
    /** Optional message id to scroll to once (e.g. from deeplink). */
    scrollToMessageId: String? = null,
) {
        // The monitor comes from Koin. The same instance is collected below for the composer's
        // online flag and is also passed to OfflineBanner, so both show the same connectivity
        // source.
        val networkMonitor = org.koin.compose.koinInject<com.midedor.app.network.NetworkMonitor>()
        val isOnline by networkMonitor.isOnline().collectAsState()
        // This context is used for media setup, the ExoPlayer builder, the network-type lookup for
        // player metrics, cancelling channel notifications and sendMessage.
        val context = LocalContext.current
        // Moderation ViewModel — scoped to ChatRoom for block/report actions.
        val moderationViewModel: ModerationViewModel = koinViewModel()

        // ── Telemetry leaf: one breadcrumb when opening a chat room.
        val perfCollector = org.koin.compose.koinInject<PerfMetricsCollector>()

        // The breadcrumb label holds only the first 8 characters of channelId. For example, a
        // 36-character id is shortened to its leading 8 characters.
        com.midedor.app.monitoring.BreadcrumbOnLaunch(
            "ChatRoom channel=${channelId.take(8)}"
        )

        // ── Media picker (attachment panel / voice & video permissions) ──
        val mediaPicker = rememberChatMediaPickerState(chatRoomViewModel)
        // One lifecycle owner serves three places: it keys the resume observer, it is passed to
        // bindAndStartVideoRecording, and it is given to ChatMediaPickerEffects.
        val lifecycleOwner = LocalLifecycleOwner.current
        // The Unit key runs this once per entry into composition. The mic and circle-video
        // handlers call initMedia again before recording, so it is called repeatedly during one
        // screen session.
        LaunchedEffect(Unit) { chatRoomViewModel.initMedia(context) }

        // ── Shared ExoPlayer: single instance reused by all video bubbles ──
        val sharedExoPlayer = remember {
            // Everything inside this remember block runs once per composition instance. The player
            // survives recompositions but not leaving the screen, and the DisposableEffect below
            // releases it at that point.
            val loadControl = com.midedor.app.media.ExoPlayerCacheHolder.lowLatencyLoadControl()

            androidx.media3.exoplayer.ExoPlayer.Builder(context)
                .setLoadControl(loadControl)
                .apply {
                    // When no cache data source factory is returned, the builder keeps its default
                    // media source factory. Videos then play without the cache instead of failing.
                    val cacheFactory = com.midedor.app.media.ExoPlayerCacheHolder.cacheDataSourceFactory()
                    if (cacheFactory != null) {
                        setMediaSourceFactory(
                            androidx.media3.exoplayer.source.DefaultMediaSourceFactory(cacheFactory),
                        )
                    }
                }
                .build().also { player ->
                    player.repeatMode = androidx.media3.common.Player.REPEAT_MODE_ONE
                    // With REPEAT_MODE_ONE and volume 0, bubble videos loop silently. The
                    // analytics listener gets a lambda instead of a fixed value, so the network
                    // type is read each time it is invoked, not frozen at player creation.
                    player.volume = 0f
                    // Attach perf metrics listener with the current network type.
                    player.addAnalyticsListener(
                        com.midedor.app.media.ExoPlayerPerfListener(
                            collector = perfCollector,
                            network = { com.midedor.app.network.networkType(context) },
                        ),
                    )
                }
        }
        // The Unit key ties disposal to the same lifetime as the remembered player. Teardown
        // detaches the surface, stops playback, clears items and only then releases, because a
        // released player must not be touched again.
        DisposableEffect(Unit) {
            onDispose {
                sharedExoPlayer.clearVideoSurface()
                sharedExoPlayer.stop()
                sharedExoPlayer.clearMediaItems()
                sharedExoPlayer.release()
                // Voice playback lives in the ViewModel, not in this composable, so it is released
                // explicitly here together with the video player.
                chatRoomViewModel.releaseVoicePlayback()
            }
        }

        // ── Refresh data on resume ──
        DisposableEffect(lifecycleOwner) {
            // Only ON_RESUME triggers work, and every other lifecycle event is ignored. With the
            // standard LifecycleRegistry, adding an observer to an already-resumed lifecycle
            // replays events up to RESUMED, so refreshOnResume also runs when the screen first
            // appears.
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    androidx.lifecycle.Lifecycle.Event.ON_RESUME -> chatRoomViewModel.refreshOnResume()
                    else -> {}
                }
            }
            // Because the effect is keyed by lifecycleOwner, a new owner removes the old observer
            // in onDispose before the new one is added. Observers never pile up.
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }

        // ── Composer text state (UI-local — editor scope) ──
        var messageText by remember { mutableStateOf("") }
        // The caret position is tracked next to the text because mention insertion needs the text
        // before the caret. Both values use plain remember, so they are lost if the activity is
        // recreated.
        var cursorPosition by remember { mutableStateOf(0) }

        // ── Fullscreen video ──
        var fullscreenVideoUrl by remember { mutableStateOf<String?>(null) }

        // ── Hashtag sheet ──
        var hashtagSheetTag by remember { mutableStateOf<String?>(null) }

        // ── Moderation sheet states ──
        /** Non-null while the report sheet is visible. */
        var reportTargetMessageId by remember { mutableStateOf<String?>(null) }
        /** Non-null while the block-confirm dialog is visible. */
        var blockConfirmUserId by remember { mutableStateOf<String?>(null) }
        // skipPartiallyExpanded makes the report sheet open only fully expanded. The state is
        // created here so it outlives each time the sheet is shown or hidden.
        val reportSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        // This scope is tied to the composition and is used only by the scroll-to-bottom callback.
        // Its animations are cancelled when the screen leaves.
        val coroutineScope = rememberCoroutineScope()

        // uiState and the composer fields are read as plain properties. The upload and metadata
        // maps further down, in contrast, are flows collected with collectAsState.
        val uiState = chatRoomViewModel.uiState
        val replyingTo = chatRoomViewModel.composerReplyingTo
        val pendingAttachment = chatRoomViewModel.composerPendingAttachment
        // Read current bubble style from UI-scale preference.
        val bubbleStyle = com.midedor.app.ui.theme.LocalUIScalePreference.current.value.bubbleStyle
        // The active filter drives both filteredMessages and ActiveTagBanner. TagFilterBar does
        // not change it, because selecting a tag there only opens the hashtag sheet.
        val selectedTag = uiState.activeHashtagFilter

        // ── Derived tag state ──
        val allTags by remember(uiState.messages) {
                // The list is recomputed whenever a new messages list arrives. Tags are flattened,
                // deduplicated and sorted with case-sensitive comparison. For example, tags
                // ["b","a"] and ["a","Kotlin","kotlin"] give ["Kotlin","a","b","kotlin"], since
                // uppercase letters sort before lowercase.
                derivedStateOf { uiState.messages.flatMap { it.tags }.distinct().sorted() }
        }
        // Matching ignores case. A selected tag "Kotlin" keeps messages tagged "kotlin" or
        // "KOTLIN". The filter runs again on every recomposition while a tag is selected.
        val filteredMessages = if (selectedTag != null) {
                val tagLower = selectedTag.lowercase()
                uiState.messages.filter { msg ->
                        msg.tags.any { t -> t.lowercase() == tagLower }
                }
        } else {
                // With no tag selected, the full list is passed through unchanged. That same list
                // then feeds the scroll state, the content area and the scroll-target lookup.
                uiState.messages
        }

        // ── Direct dialog guard ──
        val isDirect = uiState.channelType == ChannelType.DIRECT
        // For any non-direct channel this is always true, whatever canSendText is. For a DIRECT
        // channel it equals canSendText. For example, a DM with canSendText false gives false and
        // the composer receives canWrite false.
        val canWriteInDm = !isDirect || uiState.canSendText

        // The fallback is used only while channelName is null. The id's ending is compared with
        // two fixed digit suffixes, each mapped to a fixed title, and any other id gets the
        // generic title.
        val channelName =
                uiState.channelName
                        ?: when {
                                channelId.endsWith("000000000001") -> "Общий чат"
                                channelId.endsWith("000000000002") -> "Практика речи"
                                else -> "Чат"
                        }

        // ── Channel init (keyed by channelId) ──
        LaunchedEffect(channelId) {
                // Pass optional deeplink message id before the channel is initialised.
                chatRoomViewModel.pendingDeeplinkAround = scrollToMessageId
                // pendingDeeplinkAround is assigned before initChannel so that initialisation can
                // see the deeplink target. Because the effect is keyed on channelId, switching
                // channels repeats assignment, init and notification cancelling for the new id.
                chatRoomViewModel.initChannel(channelId)
                // Cancel all notifications for this channel
                PushTokenRegistration.cancelNotificationsForChannel(context, channelId)
        }

        // ── Upload progress ──
        val uploadProgressMap by chatRoomViewModel.uploadProgressMap.collectAsState()
        // Both maps are collected as state and passed straight to ChatContentArea. A new emission
        // recomposes the list, so upload progress and media summaries update in place.
        val mediaMetadataSummaryMap by chatRoomViewModel.mediaMetadataSummaryMap.collectAsState()

        // ── Scroll state ──
        val scrollHandle =
                rememberChatScrollState(
                        channelId = channelId,
                        messages = uiState.messages,
                        filteredMessages = filteredMessages,
                        isLoading = uiState.isLoading,
                        isRefreshing = uiState.isRefreshing,
                        hasMore = uiState.hasMore,
                        currentUserId = uiState.currentUserId,
                        currentMatchIndex = uiState.currentMatchIndex,
                        matchedMessageIds = uiState.matchedMessageIds,
                        scrollToMessageId = scrollToMessageId,
                        onLoadMore = { chatRoomViewModel.loadMore() },
                        onSendReadReceipt = { id -> chatRoomViewModel.sendReadReceipt(id) },
                )
        // The same listState is shared by the content area, the scroll-to-bottom callback and the
        // scrollTarget collector below, so all of them move one list.
        val listState = scrollHandle.listState
        val isAtBottom = scrollHandle.isAtBottom
        val highlightedReplyMessageId = scrollHandle.highlightedReplyMessageId

        // The scrollTarget collector starts once and keeps running. rememberUpdatedState lets it
        // look up indices in the latest filtered list instead of the list captured when collection
        // began.
        val currentFilteredMessages by rememberUpdatedState(filteredMessages)
        // Listen for explicit scroll-target requests from the ViewModel (e.g. reply/pinned navigation).
        LaunchedEffect(chatRoomViewModel.scrollTarget) {
                // Each emitted id is looked up by position in filteredMessages. If the current tag
                // filter hides the message, the index is -1 and the request is dropped without
                // scrolling.
                chatRoomViewModel.scrollTarget.collect { targetId ->
                        val index = currentFilteredMessages.indexOfFirst { it.id == targetId }
                        if (index >= 0) {
                                // Indices follow the filteredMessages order that the list shows,
                                // and index 0 is the bottom, which is also what scroll-to-bottom
                                // targets.
                                listState.animateScrollToItem(index)
                                // The highlight is set only after the scroll animation finishes.
                                // It is cleared 1500 ms later. Because collect suspends during the
                                // delay, the next target is handled only after the highlight
                                // clears.
                                scrollHandle.setHighlightedReplyMessageId(targetId)
                                // Auto-clear highlight after a short delay.
                                kotlinx.coroutines.delay(1500L)
                                scrollHandle.setHighlightedReplyMessageId(null)
                        }
                }
        }

        // ── Root layout with overlays ──
        CompositionLocalProvider(LocalSharedExoPlayer provides sharedExoPlayer) {
                // The provider wraps the Box and also the dialogs and sheets after it, so every
                // composable that reads LocalSharedExoPlayer here gets the single shared player.
                Box(modifier = Modifier.fillMaxSize()) {
                        // The column stacks header, search, banners, the list and the composer.
                        // The list's weight(1f) gives it all remaining height, so the composer
                        // stays at the bottom.
                        Column(modifier = Modifier.fillMaxSize()) {
                                // ── Header ──
                                ChatHeader(
                                        channelName = channelName,
                                        onlineCount = if (isDirect) 0 else uiState.onlineCount,
                                        onBackClick = onBackClick,
                                        isSearchActive = uiState.isSearchActive,
                                        onSearchClick = {
                                                chatRoomViewModel.setSearchActive(!uiState.isSearchActive)
                                        },
                                        isDirect = isDirect,
                                        isMuted = uiState.isMuted,
                                        onMuteClick = { chatRoomViewModel.toggleMute() },
                                )

                                // ── Search bar (animated) ──
                                AnimatedVisibility(
                                        visible = uiState.isSearchActive,
                                        enter = slideInVertically { -it } + fadeIn(),
                                        exit = slideOutVertically { -it } + fadeOut(),
                                ) {
                                        // The enter and exit offsets of -it move the search bar by
                                        // its full height, so it slides in from above the header
                                        // edge and back out the same way.
                                        ChatRoomSearchContent(
                                                uiState = uiState,
                                                chatRoomViewModel = chatRoomViewModel,
                                        )
                                }

                                // ── Offline banner ──
                                OfflineBanner(networkMonitor, true)

                                // ── Tag filter bar + active-tag banner ──
                                if (allTags.isNotEmpty() || uiState.curatedHashtags.isNotEmpty()) {
                                        // The bar is shown when messages carry tags or curated
                                        // hashtags exist. Choosing a tag opens
                                        // HashtagMessagesSheet through hashtagSheetTag and does
                                        // not apply a filter.
                                        TagFilterBar(
                                                tags = allTags,
                                                selectedTag = selectedTag,
                                                onTagSelected = { tag -> hashtagSheetTag = tag },
                                                curated = uiState.curatedHashtags,
                                        )
                                }
                                if (selectedTag != null) {
                                        // Clearing goes through the ViewModel. The banner
                                        // disappears and the full list returns only after
                                        // activeHashtagFilter in uiState becomes null.
                                        ActiveTagBanner(
                                                tag = selectedTag,
                                                onClear = { chatRoomViewModel.clearHashtagFilter() },
                                        )
                                }

                                // ── Message list ──
                                val contentModifier = Modifier.weight(1f)
                                // Most callbacks forward to the ViewModel. Tag, fullscreen-video
                                // and report clicks only set local state that opens an overlay.
                                // Editing copies the message content into the composer, with null
                                // content becoming empty text. Scroll-to-bottom animates to item
                                // 0.
                                ChatContentArea(
                                        channelId = channelId,
                                        filteredMessages = filteredMessages,
                                        pinnedMessages = uiState.pinnedMessages,
                                        isLoading = uiState.isLoading,
                                        isRefreshing = uiState.isRefreshing,
                                        hasMore = uiState.hasMore,
                                        channelUnreadCount = uiState.channelUnreadCount,
                                        isAtBottom = isAtBottom,
                                        currentMatchIndex = uiState.currentMatchIndex,
                                        matchedMessageIds = uiState.matchedMessageIds,
                                        matchedMessageIdSet = uiState.matchedMessageIdSet,
                                        highlightedReplyMessageId = highlightedReplyMessageId,
                                        bubbleStyle = bubbleStyle,
                                        currentUserId = uiState.currentUserId,
                                        isAdminOrModerator = uiState.isAdminOrModerator,
                                        currentUserRole = uiState.currentUserRole,
                                        typingUserName = uiState.typingUsers.firstOrNull()?.name,
                                        listState = listState,
                                        onLoadMore = { chatRoomViewModel.loadMore() },
                                        onScrollToBottom = {
                                                coroutineScope.launch { listState.animateScrollToItem(0) }
                                        },
                                        onRetrySendMessage = { chatRoomViewModel.retrySendMessage(it) },
                                        onDeleteClick = { chatRoomViewModel.deleteMessage(it) },
                                        onEditClick = { msg ->
                                                chatRoomViewModel.startEditing(msg)
                                                messageText = msg.content ?: ""
                                        },
                                        onReplyClick = { chatRoomViewModel.setReplyingTo(it) },
                                        onForwardClick = { chatRoomViewModel.startForwarding(it) },
                                        onReactClick = { messageId, emoji ->
                                                chatRoomViewModel.reactToMessage(messageId, emoji)
                                        },
                                        onUnreactClick = { messageId, emoji ->
                                                chatRoomViewModel.unreactToMessage(messageId, emoji)
                                        },
                                        onTagClick = { tag -> hashtagSheetTag = tag },
                                        onPinClick = { messageId -> chatRoomViewModel.pinMessage(messageId) },
                                        onUnpinClick = { messageId -> chatRoomViewModel.unpinMessage(messageId) },
                                        onReadByClick = { messageId ->
                                                chatRoomViewModel.openReadByList(messageId)
                                        },
                                        onOpenFullscreenVideo = { url -> fullscreenVideoUrl = url },
                                        onHighlightReply = { id ->
                                                scrollHandle.setHighlightedReplyMessageId(id)
                                        },
                                        onTapPinned = { messageId ->
                                                // Navigate to the pinned message by scrolling to it.
                                                chatRoomViewModel.scrollToMessage(messageId)
                                        },
                                        uploadProgressMap = uploadProgressMap,
                                        mediaMetadataSummaryMap = mediaMetadataSummaryMap,
                                        onReportClick = { messageId -> reportTargetMessageId = messageId },
                                        onBlockUserClick = { senderId ->
                                                if (!moderationViewModel.isBlocked(senderId)) {
                                                        // The confirm dialog opens only for a sender who is
                                                        // not yet blocked, so clicks on an already-blocked
                                                        // sender do nothing. The dialog's confirm button
                                                        // performs the actual block.
                                                        blockConfirmUserId = senderId
                                                }
                                        },
                                        modifier = contentModifier,
                                )

                                // ── Composer section ──
                                ChatComposerSection(
                                        canWrite = canWriteInDm,
                                        messageText = messageText,
                                        cursorPosition = cursorPosition,
                                        replyingTo = replyingTo,
                                        editingMessage = uiState.editingMessage,
                                        showMentionSuggestions = uiState.showMentionSuggestions,
                                        mentionSuggestions = uiState.mentionSuggestions,
                                        pendingAttachment = pendingAttachment,
                                        isOnline = isOnline,
                                        onMessageTextChange = { newText, newCursor ->
                                                messageText = newText
                                                cursorPosition = newCursor
                                                chatRoomViewModel.updateMentionQuery(newText, newCursor)
                                                if (newText.isNotBlank())
                                                        chatRoomViewModel.startTyping()
                                                else chatRoomViewModel.stopTyping()
                                        },
                                        onSendClick = {
                                                val hasAttachment = pendingAttachment != null
                                                if (messageText.isNotBlank() || hasAttachment) {
                                                        // Sending needs non-blank text or a pending
                                                        // attachment. Whitespace-only text with no
                                                        // attachment does nothing. While a message is being
                                                        // edited, confirmEdit takes priority and receives
                                                        // only the text, and pendingAttachment is not passed
                                                        // to it.
                                                        if (uiState.editingMessage != null) {
                                                                chatRoomViewModel.confirmEdit(messageText)
                                                        } else {
                                                                chatRoomViewModel.sendMessage(
                                                                        text = messageText,
                                                                        context = context,
                                                                )
                                                        }
                                                        // The text is cleared directly, without going
                                                        // through onMessageTextChange. So mention
                                                        // suggestions and the typing indicator are turned
                                                        // off explicitly here instead of through that
                                                        // handler.
                                                        messageText = ""
                                                        chatRoomViewModel.dismissMentionSuggestions()
                                                        chatRoomViewModel.stopTyping()
                                                }
                                        },
                                        onMicClick = {
                                                chatRoomViewModel.initMedia(context)
                                                mediaPicker.ensurePermissionsThen(
                                                        listOf(
                                                                Manifest.permission.RECORD_AUDIO
                                                        ),
                                                ) { chatRoomViewModel.startVoiceRecording() }
                                        },
                                        onCircleVideoClick = {
                                                chatRoomViewModel.initMedia(context)
                                                mediaPicker.ensurePermissionsThen(
                                                        listOf(
                                                                Manifest.permission.CAMERA,
                                                                Manifest.permission.RECORD_AUDIO,
                                                        ),
                                                ) { chatRoomViewModel.bindAndStartVideoRecording(lifecycleOwner) }
                                        },
                                        onAttachClick = { mediaPicker.openAttachmentPanel() },
                                        onClearReply = { chatRoomViewModel.clearReply() },
                                        onCancelEditing = {
                                                chatRoomViewModel.cancelEditing()
                                                messageText = ""
                                        },
                                        onSelectMention = { suggestion ->
                                                val beforeCursor =
                                                        messageText.substring(0, cursorPosition)
                                                val atIndex =
                                                        beforeCursor.lastIndexOf('@')
                                                if (atIndex >= 0) {
                                                        // Everything from the nearest '@' before the caret
                                                        // up to the caret is replaced. Example: text "hi @al
                                                        // there" with the caret at 6 gives atIndex 3 and
                                                        // afterCursor " there". The result is "hi @Alice
                                                        // there" with the caret at 3 + 7 = 10.
                                                        val afterCursor =
                                                                messageText.substring(
                                                                        cursorPosition
                                                                )
                                                        // The trailing space separates the mention from
                                                        // whatever the user types next. It also counts
                                                        // toward the new caret position.
                                                        val insert = "@${suggestion.name} "
                                                        messageText =
                                                                messageText.substring(0, atIndex) +
                                                                        insert +
                                                                        afterCursor
                                                        // When no '@' comes before the caret, the text and
                                                        // caret stay unchanged, but suggestions are still
                                                        // dismissed below. updateMentionQuery is not called
                                                        // for the inserted text.
                                                        cursorPosition =
                                                                atIndex + insert.length
                                                }
                                                chatRoomViewModel.dismissMentionSuggestions()
                                        },
                                        onRemoveAttachment = { chatRoomViewModel.clearAttachment() },
                                )
                        }

                        // ── Voice recording overlay ──
                        AnimatedVisibility(
                                visible = uiState.isRecording,
                                enter = fadeIn(),
                                exit = fadeOut(),
                        ) {
                                // This overlay sits on top of the column inside the Box. It gets
                                // the current composer text, which stays untouched while
                                // recording.
                                ChatRoomRecordingContent(
                                        uiState = uiState,
                                        chatRoomViewModel = chatRoomViewModel,
                                        messageText = messageText,
                                )
                        }

                        // ── Video recording overlay ──
                        AnimatedVisibility(
                                visible = uiState.isRecordingVideo,
                                enter = fadeIn(),
                                exit = fadeOut(),
                        ) { ChatRoomVideoRecordingContent(chatRoomViewModel = chatRoomViewModel) }

                        // ── Upload indicator ──
                        val showUploadIndicator =
                                uiState.isUploading && !uiState.isRecording && !uiState.isRecordingVideo
                        // The upload indicator is hidden while either recording overlay is visible
                        // and is pinned to the top centre of the Box. For example, uploading
                        // during voice recording shows only the recording overlay.
                        AnimatedVisibility(
                                visible = showUploadIndicator,
                                modifier = Modifier.align(Alignment.TopCenter),
                                enter = fadeIn(),
                                exit = fadeOut(),
                        ) { ChatRoomUploadingContent(uiState = uiState) }
                } // end Box

                // ── Media picker effects ──
                ChatMediaPickerEffects(
                        mediaPicker = mediaPicker,
                        chatRoomViewModel = chatRoomViewModel,
                        lifecycleOwner = lifecycleOwner,
                        context = context,
                        onAttachCaption = { caption, newCursor ->
                                messageText = caption
                                cursorPosition = newCursor
                        },
                        )

                // ── Forward channel picker dialog ──
                if (uiState.forwardingMessage != null) {
                        // The dialog's visibility depends only on uiState.forwardingMessage. It
                        // stays open until the ViewModel clears that field, whether through
                        // cancelForwarding or confirmForward.
                        ForwardChannelPickerDialog(
                                channels = uiState.forwardChannels,
                                onDismiss = { chatRoomViewModel.cancelForwarding() },
                                onChannelSelected = { targetChannelId ->
                                        chatRoomViewModel.confirmForward(targetChannelId)
                                },
                        )
                }

                // ── Read-by list bottom sheet ──
                if (uiState.readByMessageId != null) {
                        // The sheet is shown while readByMessageId is set. The readers, loading
                        // flag and error message are all read from uiState, and dismissing goes
                        // through closeReadByList.
                        ReadByListBottomSheet(
                                readers = uiState.readByList,
                                isLoading = uiState.readByLoading,
                                errorMessage = uiState.readByError,
                                onDismiss = { chatRoomViewModel.closeReadByList() },
                        )
                }

                // ── Fullscreen video dialog ──
                if (fullscreenVideoUrl != null) {
                        // The non-null assertion relies on the check just above it. Setting the
                        // URL back to null on dismiss removes the dialog at the next
                        // recomposition.
                        FullscreenVideoDialog(
                                url = fullscreenVideoUrl!!,
                                onDismiss = { fullscreenVideoUrl = null },
                        )
                }

                // ── Hashtag messages sheet ──
                if (hashtagSheetTag != null) {
                        // Clicking a message asks the ViewModel to scroll to it but does not close
                        // the sheet. Only onDismiss clears hashtagSheetTag.
                        HashtagMessagesSheet(
                                channelId = channelId,
                                tag = hashtagSheetTag!!,
                                onMessageClick = { messageId ->
                                        // In-channel jump: navigate to the selected hashtag message.
                                        chatRoomViewModel.scrollToMessage(messageId)
                                },
                                onDismiss = { hashtagSheetTag = null },
                        )
                }

                // ── Report content sheet (moderation) ──
                if (reportTargetMessageId != null) {
                        // The sheet always reports a message and reuses the sheet state remembered
                        // above. Dismissing clears the target id and the moderation error, so a
                        // failed report does not carry its error into the next one.
                        ReportContentSheet(
                                targetType = ReportTargetType.message,
                                targetId = reportTargetMessageId!!,
                                targetLabel = "сообщение",
                                sheetState = reportSheetState,
                                moderationViewModel = moderationViewModel,
                                onDismiss = {
                                        reportTargetMessageId = null
                                        moderationViewModel.clearError()
                                },
                        )
                }

                // ── Block user confirmation dialog ──
                blockConfirmUserId?.let { userId ->
                        androidx.compose.material3.AlertDialog(
                                onDismissRequest = { blockConfirmUserId = null },
                                confirmButton = {
                                        androidx.compose.material3.TextButton(
                                                onClick = {
                                                        moderationViewModel.blockUser(
                                                                userId = userId,
                                                )
                                                blockConfirmUserId = null
                                                        }
                                        ) {
                                                // Confirming calls blockUser and closes the dialog
                                                // at once, without waiting for a result. Cancel and
                                                // an outside tap both just clear blockConfirmUserId.
                                                androidx.compose.material3.Text("Заблокировать")
                                        }
                                },
                                dismissButton = {
                                        androidx.compose.material3.TextButton(
                                                onClick = { blockConfirmUserId = null }
                                        ) { androidx.compose.material3.Text("Отмена") }
                                },
                                title = { androidx.compose.material3.Text("Заблокировать пользователя?") },
                                text = {
                                        androidx.compose.material3.Text(
                                                "Вы больше не будете видеть сообщения от этого пользователя в этом канале. " +
                                                        "Разблокировать можно в настройках."
                                        )
                                },
                        )
                }
        } // end CompositionLocalProvider (sharedExoPlayer)
}
