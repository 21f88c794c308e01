package com.midedor.app.viewmodel

import com.midedor.app.media.ChatAudioPlayer
import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.app.data.NotificationPreferencesRepository
import com.midedor.app.jobs.JobManager
import com.midedor.app.monitoring.MediaUploadBreadcrumbs
import com.midedor.app.service.MediaUploadForegroundService
import com.midedor.app.viewmodel.chat.AttachmentViewModel
import com.midedor.app.viewmodel.chat.ChatMediaHandler
import com.midedor.app.viewmodel.chat.ChatRoomPresenceObserver
import com.midedor.app.viewmodel.chat.ComposerViewModel
import com.midedor.app.viewmodel.chat.PendingAttachment
import com.midedor.app.viewmodel.chat.SearchViewModel
import com.midedor.shared.chat.send.DeliveryStatus
import com.midedor.shared.chat.send.SendPipeline
import com.midedor.shared.chat.store.ChatAction
import com.midedor.shared.chat.store.ChatEffect
import com.midedor.shared.chat.store.ChatEffectExecutor
import com.midedor.shared.chat.store.ChatState
import com.midedor.shared.chat.store.ChatStore
import com.midedor.shared.chat.store.JobEnqueuer
import com.midedor.shared.data.api.MediaApi
import com.midedor.shared.data.websocket.ConnectionState
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.domain.model.MediaStatus
import com.midedor.shared.domain.model.Message
import com.midedor.shared.domain.model.MessageStatus
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.shared.domain.repository.ProfileRepository
import com.midedor.shared.domain.usecase.chat.GetMessagesUseCase
import com.midedor.shared.domain.usecase.chat.ObserveMessagesUseCase
import com.midedor.shared.domain.usecase.chat.SendMessageUseCase
import com.midedor.shared.jobs.MediaUploadJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.util.concurrent.ConcurrentHashMap

class ChatRoomViewModel(
    private val getMessagesUseCase: GetMessagesUseCase,
    private val sendMessageUseCase: SendMessageUseCase,
    private val observeMessagesUseCase: ObserveMessagesUseCase,
    private val chatRepository: ChatRepository,
    private val webSocketManager: WebSocketManager,
    private val mediaApi: MediaApi,
    private val authRepository: AuthRepository,
    private val profileRepository: ProfileRepository,
    private val channelReadBus: ChannelReadBus,
    private val notificationPreferencesRepository: NotificationPreferencesRepository,
    private val jobManager: JobManager,
    private val sendPipeline: SendPipeline,
    private val savedStateHandle: SavedStateHandle = SavedStateHandle(),
    private val mediaPurgedBus: MediaPurgedBus = MediaPurgedBus(),
) : ViewModel() {

    private val store = ChatStore(ChatState(), viewModelScope)
    private var appContext: Context? = null
    private val mediaHandler = ChatMediaHandler(store, mediaApi, viewModelScope)
    private val effectExecutor = ChatEffectExecutor(
        store = store,
        chatRepository = chatRepository,
        jobEnqueuer = object : JobEnqueuer {
            override suspend fun enqueue(job: com.midedor.shared.jobs.Job) {
                jobManager.enqueue(job)
                if (job is MediaUploadJob) {
                    // The job is always enqueued. The foreground service starts only if initMedia
                    // has already stored an application context; before that, the upload job runs
                    // without it.
                    appContext?.let { MediaUploadForegroundService.start(it) }
                }
            }
        },
        channelReadNotifier = { channelId -> channelReadBus.emit(channelId) },
        sendPipeline = sendPipeline
    )

    // ── Composer sub-VM ──────────────────────────────────────────────────────────────────────────

    val composer = ComposerViewModel(store, viewModelScope, savedStateHandle)

    // ── Attachment sub-VM ────────────────────────────────────────────────────────────────────────

    val attachment = AttachmentViewModel(mediaHandler)

    // ── Search sub-VM ────────────────────────────────────────────────────────────────────────────

    val search = SearchViewModel(store, savedStateHandle)

    // ── State exposed to Compose ─────────────────────────────────────────────────────────────────

    var uiState by mutableStateOf(ChatRoomUiState())
        private set

    var composerReplyingTo by mutableStateOf<Message?>(null)
        private set

    var composerPendingAttachment by mutableStateOf<PendingAttachment?>(null)
        private set

    /** SavedStateHandle-persisted channelId for process-death restoration. */
    val restoredChannelId: StateFlow<String?> =
        savedStateHandle.getStateFlow("selectedChannelId", null)

    /** SavedStateHandle-persisted replyToMessageId for process-death restoration. */
    val restoredReplyToMessageId: StateFlow<String?> =
        savedStateHandle.getStateFlow("replyToMessageId", null)

    val amplitudes: StateFlow<List<Int>> = mediaHandler.amplitudes

    /** Emits message IDs when the UI should scroll to them. */
    internal val _scrollTarget = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val scrollTarget: SharedFlow<String> = _scrollTarget

    /** Tracks a message ID that should be scrolled to once it appears in the loaded messages. */
    val pendingScrollTarget = MutableStateFlow<String?>(null)

    /** Local file path -> media metadata summary. */
    internal val localMediaMetadataCache = ConcurrentHashMap<String, String>()

    /** messageId -> upload progress 0f..1f, reactive for UI reading. */
    private val _uploadProgressMap = MutableStateFlow<Map<String, Float>>(emptyMap())
    val uploadProgressMap: StateFlow<Map<String, Float>> = _uploadProgressMap.asStateFlow()

    /** messageId -> compact media metadata summary. */
    private val _mediaMetadataSummaryMap = MutableStateFlow<Map<String, String>>(emptyMap())
    val mediaMetadataSummaryMap: StateFlow<Map<String, String>> = _mediaMetadataSummaryMap.asStateFlow()

    // ── Performance: derivation memoization ───────────────────────────────────────────────────

    private var lastRawMessages: List<Message> = emptyList()
    private var lastMappedMessages: List<Message> = emptyList()
    private var lastMappedUserId: String? = null
    private var lastMatchedIds: List<String> = emptyList()
    private var lastMatchedSet: Set<String> = emptySet()

    // ── Return-to-chat guard ─────────────────────────────────────────────────────────────────────

    private var channelInitTimeMs: Long = 0L
    /**
     * Resumes within this many milliseconds of initChannel are treated as part of opening the
     * channel and do not refresh.
     */
    private val INIT_SUPPRESS_WINDOW_MS = 2_000L

    // ── WebSocket observation jobs ──────────────────────────────────────────────────────────────

    private var wsPinnedMessagesJob: Job? = null
    private var wsTypingJob: Job? = null
    private var wsConnectionStateJob: Job? = null
    private var deliveryStatusJob: Job? = null

    /**
     * Deep-link anchor: when non-null at [initChannel] time, the page around this message id is
     * loaded after the channel is initialised. Cleared after the first use.
     */
    var pendingDeeplinkAround: String? = null

    /**
     * The media handler's last error; the store knows nothing of it, so it is kept across store
     * updates until the next media send or recording starts.
     */
    private var mediaError: String? = null

    init {
        mediaHandler.onError = { msg ->
            mediaError = msg
            uiState = uiState.copy(error = msg)
        }
        mediaHandler.onRecordingStateChanged = { syncRecordingState() }
        // Subscribe to upload progress events and update the reactive map.
        mediaHandler.onUploadProgress = { messageId, progress, _ ->
            val current = _uploadProgressMap.value.toMutableMap()
            current[messageId] = progress.coerceAtMost(0.99f)
            _uploadProgressMap.value = current
        }
        // Summaries are keyed by local file path here and are looked up by message.mediaUrl in
        // syncMediaMetadataMap.
        mediaHandler.onMediaMetadata = { localFilePath, summary ->
            localMediaMetadataCache[localFilePath] = summary
        }
        // Forward mention suggestions into uiState via VM-level UI state.
        composer.onMentionSuggestionsChanged = { suggestions, show ->
            uiState = uiState.copy(
                mentionSuggestions = suggestions,
                showMentionSuggestions = show,
            )
        }
        // Forward pending attachment into VM-level state and uiState.
        attachment.onPendingAttachmentChanged = { pending ->
            composerPendingAttachment = pending
            uiState = uiState.copy(pendingAttachment = pending)
        }
        // The callbacks above are set before observation starts, so the first state and effect
        // emissions already reach them.
        setupStoreStateObserver()
        setupEffectsObserver()
        observeMediaPurgedBus()
    }

    // ── Observe MediaPurged events ─────────────────────────────────────────────────────────────

    private fun observeMediaPurgedBus() {
        mediaPurgedBus.events
            .onEach { evt ->
                val currentChannelId = store.state.value.channelId ?: return@onEach
                // Purge events for other channels, or events arriving before any channel is set,
                // are ignored.
                if (evt.channelId == currentChannelId) {
                    refreshMessages()
                }
            }
            .launchIn(viewModelScope)
    }

    // ── Store state -> uiState mapping ───────────────────────────────────────────────────────────

    private fun setupStoreStateObserver() {
        store.state
            .onEach { s ->
                val isMineMessages = remapIsMine(s.messages, s.currentUserId)
                val matchedSet = memoizeMatchedSet(s.matchedMessageIds)

                // Sync upload progress from ChatState -- new PENDING messages appear at 0.0,
                // completed uploads (SENT/FAILED/server id) are removed.
                syncUploadProgressMap(s.messages)
                syncMediaMetadataMap(s.messages)

                // Poll an in-flight transcode every 5s while any message shows
                // MediaStatus.PROCESSING (until it resolves). Idempotent on repeats.
                reconcileTranscodePoll(s.messages)

                // Sync replying_to from store to composer if needed.
                if (composerReplyingTo != s.replyingTo) composerReplyingTo = s.replyingTo

                // Scroll to the pending target once the page containing it lands.
                val target = pendingScrollTarget.value
                // Ids are compared as strings, matching the String ids passed to scrollToMessage.
                if (target != null && s.messages.any { it.id == target }) {
                    // The target is cleared before emitting so that later state emissions with the
                    // same message loaded do not scroll again.
                    pendingScrollTarget.value = null
                    // The emit runs in its own coroutine so a slow collector cannot stall the
                    // state observer. With no collector, the id is lost, because the flow keeps no
                    // replay.
                    viewModelScope.launch {
                        _scrollTarget.emit(target)
                    }
                }

                // Only the fields listed here are copied from the store. Fields not listed, such
                // as isRecording, connectionState and pendingAttachment, keep their previous
                // uiState values. A value written elsewhere into a listed field, such as
                // mentionSuggestions, is replaced on the next store emission; a media error stays
                // unless the store has its own.
                uiState = uiState.copy(
                    channelName = s.channelName,
                    channelType = s.channelType,
                    canSendText = s.canSendText,
                    messages = isMineMessages,
                    pinnedMessages = s.pinnedMessages,
                    isLoading = s.isLoading,
                    isRefreshing = s.isRefreshing,
                    error = s.error ?: mediaError,
                    nextCursor = s.nextCursor,
                    hasMore = s.hasMore,
                    typingUsers = s.typingUsers,
                    onlineCount = s.onlineCount,
                    replyingTo = s.replyingTo,
                    editingMessage = s.editingMessage,
                    currentUserId = s.currentUserId,
                    currentUserRole = s.currentUserRole,
                    isSearchActive = s.isSearchActive,
                    searchQuery = s.searchQuery,
                    matchedMessageIds = s.matchedMessageIds,
                    matchedMessageIdSet = matchedSet,
                    currentMatchIndex = s.currentMatchIndex,
                    totalMatchCount = s.totalMatchCount,
                    readByMessageId = s.readByMessageId,
                    readByList = s.readByList,
                    readByLoading = s.readByLoading,
                    readByError = s.readByError,
                    forwardingMessage = s.forwardingMessage,
                    forwardChannels = s.forwardChannels,
                    mentionSuggestions = s.mentionSuggestions.map { dto ->
                        MentionSuggestion(
                            id = dto.id,
                            name = dto.name,
                            avatarUrl = dto.avatarUrl,
                        )
                    },
                    showMentionSuggestions = s.showMentionSuggestions,
                    activeHashtagFilter = s.activeHashtagFilter,
                    curatedHashtags = s.curatedHashtags,
                    isMuted = s.isMuted,
                    isMuteSaving = s.isMuteSaving,
                    channelUnreadCount = s.channelUnreadCount,
                )
            }
            .launchIn(viewModelScope)
    }

    /**
     * Returns a copy of [raw] with [isMine] set for any messages where [senderId] matches
     * [currentUserId] but [isMine] is false. When [currentUserId] is null, [raw] is returned.
     *
     * Memoizes the last result keyed by reference equality: when [raw] is the same list reference
     * as the previous call and [currentUserId] is unchanged, the cached result is returned without
     * re-mapping (O(1) check).
     */
    private fun remapIsMine(raw: List<Message>, currentUserId: String?): List<Message> {
        // This relies on the store producing a new list whenever messages change. A reused
        // reference returns the previous mapping without checking each message.
        if (raw === lastRawMessages && currentUserId == lastMappedUserId) return lastMappedMessages

        val result = if (currentUserId != null) {
            raw.map { msg ->
                if (!msg.isMine && msg.senderId == currentUserId) msg.copy(isMine = true) else msg
            }
        } else raw

        lastRawMessages = raw
        lastMappedMessages = result
        lastMappedUserId = currentUserId
        return result
    }

    /**
     * Builds a [Set] from [ids], reusing the cached set when [ids] is the same reference
     * (avoids O(n) conversion when only other state fields changed).
     */
    private fun memoizeMatchedSet(ids: List<String>): Set<String> {
        if (ids === lastMatchedIds) return lastMatchedSet
        // The hash set gives the UI constant-time membership checks for highlighting matches.
        val set = ids.toHashSet()
        lastMatchedIds = ids
        lastMatchedSet = set
        return set
    }

    /**
     * Syncs _uploadProgressMap with active PENDING messages in [messages].
     * New PENDING messages appear at 0.0; messages that are no longer PENDING with a temp id are removed.
     */
    private fun syncUploadProgressMap(messages: List<Message>) {
        // Only optimistic messages with a "temp_" id are tracked. When a temp_ message becomes
        // SENT or FAILED, or is replaced by its server id, it drops out of this set, and its entry
        // is removed below.
        val activePendingIds = messages
            .filter { it.status == MessageStatus.PENDING && it.id.startsWith("temp_") }
            .map { it.id }
            .toSet()
        val current = _uploadProgressMap.value.toMutableMap()
        // Existing entries keep their progress. Only ids that are new get 0f, so a running upload
        // is not reset on unrelated state changes.
        activePendingIds.forEach { id -> if (id !in current) current[id] = 0f }
        current.keys.filter { it !in activePendingIds }.forEach { current.remove(it) }
        _uploadProgressMap.value = current
    }

    private fun syncMediaMetadataMap(messages: List<Message>) {
        // The map is rebuilt on every state emission. Messages without a mediaUrl or with a blank
        // cached summary are left out. The lookup key is mediaUrl, so a summary only appears while
        // mediaUrl equals the local path it was cached under.
        val next = buildMap {
            messages.forEach { message ->
                val localPath = message.mediaUrl ?: return@forEach
                val summary = localMediaMetadataCache[localPath]
                if (!summary.isNullOrBlank()) put(message.id, summary)
            }
        }
        _mediaMetadataSummaryMap.value = next
    }

    /** Handle for the periodic transcode-status refresh. */
    private var transcodePollJob: Job? = null

    /** Refreshes messages at a fixed interval, for a bounded number of rounds, while any message is PROCESSING. */
    private fun reconcileTranscodePoll(messages: List<Message>) {
        val processingIds = messages
            .filter { it.mediaStatus == MediaStatus.PROCESSING }
            .map { it.id }
            .toSet()
        val currentJob = transcodePollJob
        if (processingIds.isEmpty()) {
            currentJob?.cancel()
            transcodePollJob = null
            return
        }
        // A finished or timed-out poll is no longer active, so the next state emission that still
        // shows PROCESSING starts a new run. The round ceiling bounds one run, not the total. The
        // refreshes made by the poll come back here and return early while the run is active.
        if (currentJob?.isActive == true) return

        MediaUploadBreadcrumbs.record(
            "media_upload.transcode_poll_start",
            mapOf("count" to processingIds.size),
        )
        transcodePollJob = viewModelScope.launch {
            var rounds = 0
            // A run lasts at most TRANSCODE_POLL_MAX_ROUNDS × TRANSCODE_POLL_INTERVAL_MS, which is
            // 24 × 5 000 ms = 120 s. The delay comes first, so the first refresh happens 5 s after
            // PROCESSING is first seen.
            while (isActive && rounds < TRANSCODE_POLL_MAX_ROUNDS) {
                delay(TRANSCODE_POLL_INTERVAL_MS)
                if (!isActive) break
                refreshMessages()
                rounds++
                if (store.state.value.messages.none { it.mediaStatus == MediaStatus.PROCESSING }) {
                    MediaUploadBreadcrumbs.record(
                        "media_upload.transcode_poll_resolved",
                        mapOf("rounds" to rounds),
                    )
                    return@launch
                }
            }
            if (rounds >= TRANSCODE_POLL_MAX_ROUNDS) {
                MediaUploadBreadcrumbs.warn(
                    "media_upload.transcode_poll_timeout",
                    mapOf("rounds" to rounds),
                )
            }
        }
    }

    // ── Store effects executor ───────────────────────────────────────────────────────────────────

    private fun setupEffectsObserver() {
        store.effects
            .onEach { effect ->
                effectExecutor.execute(effect, viewModelScope)
                when (effect) {
                    is ChatEffect.CallApi.SetActiveChannel -> webSocketManager.setActiveChannel(effect.channelId)
                    is ChatEffect.CallApi.ClearActiveChannel -> webSocketManager.clearActiveChannel()
                    is ChatEffect.CallApi.SyncMessages -> webSocketManager.syncMessages(effect.channelId, effect.afterId)
                    is ChatEffect.MarkMessageFailed -> {
                        val s = store.state.value
                        // The message may already be gone from state, in which case the breadcrumb
                        // type falls back to "text".
                        val msg = s.messages.find { it.id == effect.messageId }
                        MediaUploadBreadcrumbs.warn(
                            "message.send_failed",
                            mapOf("type" to (msg?.type ?: "text")),
                        )
                    }
                    else -> Unit
                }
            }
            .launchIn(viewModelScope)
    }

    // ── Init ──────────────────────────────────────────────────────────────────────────────────────

    fun initChannel(channelId: String) {
        // The timestamp is set before any async work, so refreshOnResume calls that arrive right
        // after opening the channel are suppressed.
        channelInitTimeMs = System.currentTimeMillis()
        // Persist channelId in SavedStateHandle so process death can restore it via restoredChannelId.
        savedStateHandle["selectedChannelId"] = channelId
        viewModelScope.launch {
            val user = authRepository.getStoredUser()
            val currentUserId = user?.id
            // Propagate the stored user's role (defaults to "user").
            val currentUserRole = user?.role?.name?.lowercase() ?: "user"
            // The first page is the one around a pending deep-link anchor (one load, so no later
            // latest-page load replaces it); the anchor is used only once.
            val anchor = pendingDeeplinkAround
            pendingDeeplinkAround = null
            store.dispatch(
                ChatAction.InitChannel(channelId, currentUserId, currentUserRole, anchor)
            )
            // Hydrate mute state from the server notification settings.
            profileRepository.getNotificationSettings().onSuccess { settings ->
                store.dispatch(ChatAction.MuteStateUpdated(channelId in settings.mutedChannels))
            }
        }

        // Connect the WebSocket unless it is already connected or connecting.
        val wsState = webSocketManager.connectionState.value
        // Connect is skipped while CONNECTED or CONNECTING so that reopening a channel does not
        // start a second connection.
        if (wsState != ConnectionState.CONNECTED && wsState != ConnectionState.CONNECTING) {
            webSocketManager.connect()
        }
        webSocketManager.setActiveChannel(channelId)

        // presenceObserver is declared below the init block, so it is still unset while init runs.
        // It must only be used after construction, as here and in onCleared.
        presenceObserver.observe()

        // Observe connection state, pinned messages, typing and delivery status.
        observeConnectionState()
        observePinnedMessages(channelId)
        observeTyping(channelId)
        observeDeliveryStatus(channelId)
    }

    /** Re-fetch channel after returning from a pushed screen, unless within suppression window. */
    fun refreshOnResume() {
        // For example, a resume 1 500 ms after initChannel is skipped, while one after 2 500 ms
        // refreshes. Before any initChannel the timestamp is 0, so the window passes and the null
        // channelId check returns.
        val elapsed = System.currentTimeMillis() - channelInitTimeMs
        if (elapsed < INIT_SUPPRESS_WINDOW_MS) return
        val channelId = store.state.value.channelId ?: return
        store.dispatch(ChatAction.RefreshOnResume(channelId))
        // Reconnect the WebSocket if it is not connected.
        if (webSocketManager.connectionState.value != ConnectionState.CONNECTED) webSocketManager.connect()
    }

    // ── Media actions ────────────────────────────────────────────────────────────────────────────

    fun initMedia(context: Context) {
        // Only the application context is kept, so holding it past an Activity's life does not
        // retain that Activity.
        appContext = context.applicationContext
        mediaHandler.init(context)
    }

    fun bindVideoCamera(lifecycleOwner: androidx.lifecycle.LifecycleOwner) = mediaHandler.bindVideoCamera(lifecycleOwner)
    fun bindAndStartVideoRecording(lifecycleOwner: androidx.lifecycle.LifecycleOwner) {
        mediaError = null
        mediaHandler.bindAndStartVideoRecording(lifecycleOwner)
    }
    fun setVideoSurfaceProvider(surfaceProvider: androidx.camera.core.Preview.SurfaceProvider) = mediaHandler.setVideoSurfaceProvider(surfaceProvider)
    fun switchVideoCamera() = mediaHandler.switchVideoCamera()
    fun releaseVideoCamera() = mediaHandler.unbindVideoCamera()
    /** Voice playback is bound to the chat screen: it is released when the screen leaves. */
    fun releaseVoicePlayback() = ChatAudioPlayer.release()
    fun setRecording(recording: Boolean) { uiState = uiState.copy(isRecording = recording) }

    // ── User actions ─────────────────────────────────────────────────────────────────────────────

    /**
     * [context] is required when a pending attachment exists (to read file bytes from a content URI).
     * For text-only messages it may be null.
     */
    fun sendMessage(text: String, context: Context? = null) {
        val pending = attachment.currentAttachment()
        if (pending != null) {
            if (context == null) {
                uiState = uiState.copy(error = "Нет контекста для отправки вложения")
                return
            }
            // A blank or whitespace-only caption is sent as no caption. The text path below passes
            // the text untrimmed.
            val caption = text.trim().ifEmpty { null }
            // The reply id is read before clearReply, which would otherwise lose it.
            val replyId = uiState.replyingTo?.id
            composer.clearReply()
            attachment.sendPendingAttachment(context, replyId, caption)
            return
        }
        store.dispatch(ChatAction.SendTextMessage(text, uiState.replyingTo?.id))
    }

    /** Retries a failed outgoing message. */
    fun retrySendMessage(message: Message) {
        store.dispatch(ChatAction.RetryMessage(message))
    }

    fun sendImageFromUri(ctx: Context, uri: Uri, replyToId: String? = null, caption: String? = null) {
        mediaError = null
        mediaHandler.sendImageFromUri(ctx, uri, replyToId, caption)
    }

    fun sendFileFromUri(ctx: Context, uri: Uri, replyToId: String? = null, caption: String? = null) {
        mediaError = null
        mediaHandler.sendFileFromUri(ctx, uri, replyToId, caption)
    }

    fun setReplyingTo(message: Message) = composer.setReplyingTo(message)

    fun clearReply() = composer.clearReply()

    // ── Forward ──────────────────────────────────────────────────────────────────────────────────

    fun startForwarding(message: Message) = composer.startForwarding(message)

    fun cancelForwarding() = composer.cancelForwarding()

    fun confirmForward(targetChannelId: String) = composer.confirmForward(targetChannelId)

    fun reactToMessage(messageId: String, emoji: String) = composer.reactToMessage(messageId, emoji)
    fun unreactToMessage(messageId: String, emoji: String) = composer.unreactToMessage(messageId, emoji)

    fun startEditing(message: Message) = composer.startEditing(message)

    fun cancelEditing() = composer.cancelEditing()

    fun confirmEdit(newContent: String) = composer.confirmEdit(newContent)

    fun deleteMessage(messageId: String) = composer.deleteMessage(messageId)

    fun pinMessage(messageId: String) = composer.pinMessage(messageId)

    fun unpinMessage(messageId: String) = composer.unpinMessage(messageId)

    // ── Read-by tracking ─────────────────────────────────────────────────────────────────────────

    fun openReadByList(messageId: String) = composer.openReadByList(messageId)

    fun closeReadByList() = composer.closeReadByList()

    // ── Hashtag filtering ─────────────────────────────────────────────────────────────────────────

    fun filterByHashtag(tag: String) = composer.filterByHashtag(tag)

    fun clearHashtagFilter() = composer.clearHashtagFilter()

    fun startTyping() = composer.startTyping()
    fun stopTyping() = composer.stopTyping()

    // ── @Mention autocomplete ─────────────────────────────────────────────────────────────────

    fun updateMentionQuery(text: String, cursorPosition: Int) = composer.updateMentionQuery(text, cursorPosition)

    fun dismissMentionSuggestions() = composer.dismissMentionSuggestions()

    fun attachImage(uri: Uri) = attachment.attachImage(uri)
    fun attachVideo(uri: Uri, videoFormat: String, durationMs: Long? = null) =
        attachment.attachVideo(uri, videoFormat, durationMs)

    fun attachFile(uri: Uri, fileName: String, sizeBytes: Long, mimeType: String) =
        attachment.attachFile(uri, fileName, sizeBytes, mimeType)

    fun clearAttachment() = attachment.clearAttachment()

    // ── In-channel search ─────────────────────────────────────────────────────────────

    fun setSearchActive(active: Boolean) = search.setSearchActive(active)

    fun updateSearchQuery(query: String) = search.updateSearchQuery(query)

    fun navigateToNextMatch() = search.navigateToNextMatch()

    fun navigateToPreviousMatch() = search.navigateToPreviousMatch()

    fun sendReadReceipt(lastVisibleMessageId: String) =
        store.dispatch(ChatAction.MarkRead(lastVisibleMessageId))

    fun toggleMute() = store.dispatch(ChatAction.ToggleMute)

    fun loadMore() = store.dispatch(ChatAction.LoadMore)

    /** Reloads messages for the current channel. */
    fun refreshMessages() {
        val channelId = store.state.value.channelId ?: return
        // This reuses the resume action but bypasses the suppression window in refreshOnResume, so
        // transcode polling and purge events always refresh.
        store.dispatch(ChatAction.RefreshOnResume(channelId))
    }

    /**
     * Emits [id] on [scrollTarget] when the message is already loaded; otherwise loads the page
     * around it and scrolls once it arrives.
     */
    fun scrollToMessage(id: String) {
        val currentMessages = uiState.messages
        // The check uses the mapped uiState.messages. If the message is not loaded, the store
        // observer emits the scroll once the requested page arrives.
        if (currentMessages.any { it.id == id }) {
            viewModelScope.launch {
                _scrollTarget.emit(id)
            }
        } else {
            val channelId = store.state.value.channelId ?: return
            // The pending target is set before dispatching, so the page that arrives is already
            // checked against it.
            pendingScrollTarget.value = id
            store.dispatch(ChatAction.LoadMessages(channelId = channelId, aroundMessageId = id))
        }
    }

    // ── Voice recording ──────────────────────────────────────────────────────────────────────────

    fun startVoiceRecording() {
        mediaError = null
        mediaHandler.startVoiceRecording()
    }

    fun stopAndSendVoiceRecording(caption: String? = null) =
        mediaHandler.stopAndSendVoiceRecording(caption)

    fun cancelVoiceRecording() = mediaHandler.cancelVoiceRecording()

    // ── Video message recording ───────────────────────────────────────────────────────────────────

    fun startVideoRecording() = mediaHandler.startVideoRecording()

    fun stopAndSendVideoRecording() = mediaHandler.stopAndSendVideoRecording()

    fun cancelVideoRecording() = mediaHandler.cancelVideoRecording()

    // ── WebSocket observations ────────────────────────────────────────────────────────────────────

    private fun observeConnectionState() {
        // Each observer cancels its previous job, so calling initChannel again replaces
        // subscriptions instead of duplicating them.
        wsConnectionStateJob?.cancel()
        wsConnectionStateJob = webSocketManager.connectionState
            .onEach { cs ->
                store.dispatch(ChatAction.ConnectionStateChanged(cs == ConnectionState.CONNECTED))
                uiState = uiState.copy(connectionState = cs)
            }
            .launchIn(viewModelScope)
    }

    private fun observePinnedMessages(channelId: String) {
        wsPinnedMessagesJob?.cancel()
        wsPinnedMessagesJob = chatRepository.observePinnedMessages(channelId)
            .onEach { pinned -> store.dispatch(ChatAction.PinnedMessagesUpdated(pinned)) }
            .launchIn(viewModelScope)
    }

    private fun observeTyping(channelId: String) {
        wsTypingJob?.cancel()
        wsTypingJob = chatRepository.observeTyping(channelId)
            .onEach { typers ->
                store.dispatch(ChatAction.TypingUsersUpdated(typers))
            }
            .launchIn(viewModelScope)
    }

    // ── Delivery status subscription ──────────────────────────────────────────────────────────

    private fun observeDeliveryStatus(channelId: String) {
        // Cancelling the previous subscription first means that calling initChannel again for
        // another channel never leaves two pipelines reporting failures.
        deliveryStatusJob?.cancel()
        deliveryStatusJob = sendPipeline.subscribe(channelId)
            .onEach { status ->
                if (status is DeliveryStatus.Failed) {
                    val s = store.state.value
                    // Only Failed statuses are handled. If no loaded message matches the failed
                    // id, the status is dropped rather than marking an unrelated message.
                    val optimisticId = resolveFailedOptimisticId(
                        s.messages,
                        status.messageId,
                    ) ?: return@onEach
                    store.dispatch(ChatAction.SendFailed(optimisticId, "Не удалось отправить сообщение"))
                }
            }
            .catch { /* errors from the delivery status stream are ignored */ }
            .launchIn(viewModelScope)
    }

    // Mirrors the media handler's recording and upload state into the UI state.
    private fun syncRecordingState() {
        uiState = uiState.copy(
            isRecording = mediaHandler.isRecording,
            isRecordingVideo = mediaHandler.isRecordingVideo,
            recordingDurationSeconds = mediaHandler.recordingDurationSeconds,
            isUploading = mediaHandler.isUploading,
            uploadProgress = mediaHandler.uploadProgress,
            uploadStatus = mediaHandler.uploadStatus,
        )
    }

    override fun onCleared() {
        // The poll is cancelled and the helpers released before store.close, so none of them
        // dispatch into a closed store.
        super.onCleared()
        transcodePollJob?.cancel()
        transcodePollJob = null
        composer.release()
        attachment.release()
        mediaHandler.release()
        presenceObserver.cancel()
        webSocketManager.clearActiveChannel()
        store.close()
    }

    // ── Presence observer delegation ────────────────────────────────────────────────────────────

    private val presenceObserver = ChatRoomPresenceObserver(
        webSocketManager = webSocketManager,
        store = store,
        scope = viewModelScope,
    )

    companion object {
        // These values must stay equal to the literal keys used for restoredChannelId,
        // restoredReplyToMessageId and initChannel, or restoration reads a different entry.
        private const val KEY_SELECTED_CHANNEL_ID = "selectedChannelId"
        private const val KEY_REPLY_TO_MESSAGE_ID = "replyToMessageId"

        /** Poll cadence/ceiling while a transcode is PROCESSING (~2min total). */
        private const val TRANSCODE_POLL_INTERVAL_MS = 5_000L
        private const val TRANSCODE_POLL_MAX_ROUNDS = 24
    }
}
