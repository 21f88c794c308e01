package com.midedor.app.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.midedor.app.cache.OfflineCacheFlags
import com.midedor.app.data.NotificationPreferencesRepository
import com.midedor.app.monitoring.DebugLog
import com.midedor.app.monitoring.DebugLogSettings
import com.midedor.app.monitoring.MediaUploadBreadcrumbs
import com.midedor.shared.cache.CacheReadState
import com.midedor.shared.cache.CacheScreen
import com.midedor.shared.cache.OfflineCacheTelemetry
import com.midedor.shared.cache.OfflineCacheTelemetrySink
import com.midedor.shared.data.api.dto.toDomain
import com.midedor.shared.data.repository.chat.ChannelCacheRepository
import com.midedor.shared.data.websocket.WebSocketManager
import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.ChannelType
import com.midedor.shared.domain.model.UserRole
import com.midedor.shared.domain.model.VerificationStatus
import com.midedor.shared.domain.repository.AuthRepository
import com.midedor.shared.domain.repository.ChatRepository
import com.midedor.shared.domain.usecase.auth.CheckVerificationUseCase
import com.midedor.shared.domain.usecase.chat.GetChannelsUseCase
import com.midedor.shared.wire.ws.WebSocketEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

class ChatListViewModel(
    private val getChannelsUseCase: GetChannelsUseCase,
    private val chatRepository: ChatRepository,
    private val authRepository: AuthRepository,
    private val checkVerificationUseCase: CheckVerificationUseCase,
    val webSocketManager: WebSocketManager,
    private val channelReadBus: ChannelReadBus,
    private val pushReceivedBus: PushReceivedBus,
    private val notificationPreferencesRepository: NotificationPreferencesRepository,
    /** Offline cache for the channel list. */
    private val channelCacheRepository: ChannelCacheRepository,
    private val offlineCacheFlags: OfflineCacheFlags,
    private val offlineCacheTelemetrySink: OfflineCacheTelemetrySink,
) : ViewModel() {

    private companion object {
        /**
         * Minimum gap between two network fetches of the channel list.
         */
        @Deprecated("")
        const val MANUAL_REFRESH_DEBOUNCE_MS = 2_000L
    }

    var uiState by mutableStateOf(ChatListUiState())
        private set

    private val _mutedChannelIds = MutableStateFlow<Set<String>>(emptySet())
    val mutedChannelIds: StateFlow<Set<String>> = _mutedChannelIds.asStateFlow()

    // Background polling keeps the channel list metadata in sync.
    // WS handles per-message real-time updates; polling handles channel list metadata.
    private var periodicJob: Job? = null
    @Volatile private var isForeground: Boolean = true
    private val FOREGROUND_POLL_MS = 30_000L
    private val BACKGROUND_POLL_MS = 120_000L  // 2 min when app is backgrounded

    init {
        viewModelScope.launch {
            readStoredUser()

            // Subscribe once; messages reflect into the channel list locally so the
            // VM doesn't have to refetch on every incoming chat message.
            webSocketManager.events
                .onEach { event -> handleWebSocketEvent(event) }
                .launchIn(viewModelScope)
        }

        // Local unread reset: fires immediately when user marks a channel read,
        // instead of waiting for the next poll cycle.
        channelReadBus.events
            .onEach { channelId -> markChannelRead(channelId) }
            .launchIn(viewModelScope)

        // Server-driven refresh: when a push arrives we run a silent network refresh
        // so the channel list reflects it without waiting for the next 30/120s poll.
        pushReceivedBus.events
            .onEach { silentRefresh() }
            .launchIn(viewModelScope)

        startPeriodicReload()

        viewModelScope.launch {
            _mutedChannelIds.value = notificationPreferencesRepository.getMutedChannels()
        }
    }

    /**
     * AppRouter makes this view model before sign-in: a sign-in reads the account again, so
     * unread counting and the muted channels are the signed-in account's own.
     */
    fun onSignedIn() {
        viewModelScope.launch {
            readStoredUser()
            _mutedChannelIds.value = notificationPreferencesRepository.getMutedChannels()
        }
    }

    private suspend fun readStoredUser() {
        authRepository.getStoredUser()?.let {
            currentUserId = it.id
            uiState = uiState.copy(currentUserRole = it.role)
        }
    }

    private fun startPeriodicReload() {
        periodicJob?.cancel()
        periodicJob = viewModelScope.launch {
            while (true) {
                delay(if (isForeground) FOREGROUND_POLL_MS else BACKGROUND_POLL_MS)
                silentRefresh()
            }
        }
    }

    fun onScreenResumed() {
        isForeground = true
        if (periodicJob?.isActive != true) startPeriodicReload()
        // Reload immediately so the user sees up-to-date data without waiting for next tick
        silentRefresh()
    }

    fun onScreenPaused() {
        isForeground = false
    }

    // Single in-flight channel fetch shared by loadChannels and silentRefresh.
    private var channelsFetchJob: Job? = null

    // Tracks the active user's id so we can compute per-channel unread on incoming messages
    // and reset unread when the user views messages via another client.
    private var currentUserId: String? = null

    /** Debounce marker for [refresh]. */
    private var lastManualRefreshMs: Long = 0L

    /** Debounce marker so silent triggers can't spawn a fan of fetches. */
    private var lastBackgroundSilentRefreshMs: Long = 0L

    /**
     * Network refresh without any loading / refreshing / error UI state — the user sees
     * no chrome change.
     */
    fun silentRefresh() {
        if (channelsFetchJob?.isActive == true) return
        val nowMs = Clock.System.now().toEpochMilliseconds()
        if (nowMs - lastBackgroundSilentRefreshMs < MANUAL_REFRESH_DEBOUNCE_MS) return
        lastBackgroundSilentRefreshMs = nowMs
        val cacheOn = offlineCacheFlags.chatList
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                getChannelsUseCase().onSuccess { channels ->
                    uiState = uiState.copy(channels = channels)
                    if (cacheOn) onChannelsRevalidateOk(channels)
                }.onFailure { error ->
                    // Allow the next silentRefresh to retry immediately — don't keep the
                    // debounce marker pinned to a failed attempt.
                    lastBackgroundSilentRefreshMs = 0L
                    if (cacheOn) onChannelsRevalidateFailed(error)
                }
            } finally {
                channelsFetchJob = null
            }
        }
        channelsFetchJob = job
        job.start()
    }

    private fun markChannelRead(channelId: String) {
        // A local "mark read" must also clear the cached unread_count. Fire-and-forget;
        // the optimistic copy() below covers the in-memory list.
        if (offlineCacheFlags.chatList) {
            viewModelScope.launch {
                try {
                    channelCacheRepository.markChannelReadInCache(channelId)
                } catch (e: Exception) {
                }
            }
        }
        val current = uiState.channels
        val index = current.indexOfFirst { it.id == channelId }
        if (index == -1) return
        val target = current[index]
        if (target.unreadCount == 0) return
        val updated = target.copy(unreadCount = 0)
        val newList = current.toMutableList().also { it[index] = updated }
        uiState = uiState.copy(channels = newList)
    }

    private fun handleWebSocketEvent(event: WebSocketEvent) {
        when (event) {
            is WebSocketEvent.NewMessage -> {
                val ws = event.message
                val current = uiState.channels
                val index = current.indexOfFirst { it.id == ws.channelId }
                if (index == -1) return

                val target = current[index]
                val isOwn = currentUserId != null && ws.senderId == currentUserId
                // Only count toward unread for messages from others — own outgoing should not
                // increment unread.
                val incrementUnread = if (isOwn || currentUserId == null) 0 else 1
                val updated = target.copy(
                    unreadCount = target.unreadCount + incrementUnread,
                    lastMessage = ws.toDomain(),
                )
                val newList = current.toMutableList().also { it[index] = updated }
                uiState = uiState.copy(channels = newList)
            }
            is WebSocketEvent.UpdatedMessage -> {
                // Only update lastMessage preview for channels where the edited message is
                // the last one — keeps the list in sync without pulling unread counts.
                val ws = event.message
                val current = uiState.channels
                val index = current.indexOfFirst { it.id == ws.channelId }
                if (index == -1) return
                val target = current[index]
                if (target.lastMessage?.id != ws.id) return
                val updated = target.copy(lastMessage = ws.toDomain())
                val newList = current.toMutableList().also { it[index] = updated }
                uiState = uiState.copy(channels = newList)
            }
            is WebSocketEvent.DeletedMessage -> {
                // No payload for the new last message here; nothing to update.
            }
            is WebSocketEvent.ChannelRead -> {
                // Incoming "ChannelRead" carries the user_id of whoever read the channel. If
                // it's the current user on another device, mirror the reset locally.
                if (currentUserId != null && event.userId == currentUserId) {
                    markChannelRead(event.channelId)
                }
            }
            // WS lifecycle breadcrumbs for media-upload tracing.
            is WebSocketEvent.Connected -> {
                MediaUploadBreadcrumbs.record("ws.connected")
                // resume: после подключения шлём resume с курсорами.
                viewModelScope.launch { sendResumeCursors() }
            }
            is WebSocketEvent.Disconnected -> {
                MediaUploadBreadcrumbs.record("ws.disconnected")
            }
            is WebSocketEvent.Reconnecting -> {
                MediaUploadBreadcrumbs.record("ws.reconnect")
            }
            // resume: пришла пачка догоняющих сообщений — пересчитать список каналов. Так же и
            // messages.sync открытого чата: его пачка может лечь в кэш раньше, чем взяты курсоры
            // resume, и тогда resume её уже не вернёт.
            is WebSocketEvent.ResumeBatch, is WebSocketEvent.MessageBatch -> silentRefresh()
            is WebSocketEvent.ResumeComplete -> { /* нечего делать */ }
            is WebSocketEvent.ResumeTooOld -> {
                // окно потеряно → полный refresh списка.
                silentRefresh()
            }
            else -> { /* other events not relevant at this VM */ }
        }
    }

    /**
     * resume: одним пакетом собрать `{channel_id → last_id}` по всем известным каналам и
     * прислать `resume`. Последний id берём из локального кэша сообщений; каналы без
     * кэшированных сообщений пропускаем.
     */
    private suspend fun sendResumeCursors() {
        val cursors = mutableListOf<Pair<String, Long>>()
        for (channel in uiState.channels) {
            val last = chatRepository.maxCachedMessageId(channel.id)?.toLongOrNull()
            if (last != null && last > 0) cursors.add(channel.id to last)
        }
        if (cursors.isEmpty()) return
        webSocketManager.sendResume(cursors)
    }

    val publicChannels: List<Channel>
        get() = uiState.channels.filter { it.type != ChannelType.DIRECT }

    val dmChannels: List<Channel>
        get() = uiState.channels.filter { it.type == ChannelType.DIRECT }

    val isAdmin: Boolean get() = uiState.currentUserRole == UserRole.ADMIN

    fun setCanDmAdmin(value: Boolean) {
        uiState = uiState.copy(canDmAdmin = value)
    }

    fun setCanDmAnna(value: Boolean) {
        uiState = uiState.copy(canDmAnna = value)
    }

    fun toggleMute(channelId: String) {
        viewModelScope.launch {
            notificationPreferencesRepository.toggleChannelMute(channelId).onSuccess { nowMuted ->
                _mutedChannelIds.value = if (nowMuted) {
                    _mutedChannelIds.value + channelId
                } else {
                    _mutedChannelIds.value - channelId
                }
            }
        }
    }

    /** true после старта наблюдения кэша. */
    private var cacheObservationStarted = false

    /** t0 для PaintMs при первой отрисовке каналов из кэша. */
    private var cachePaintT0 = 0L

    /** Одноразовый флаг первой отрисовки из кэша (чтобы Hit/Paint шли один раз). */
    private var cachePainted = false

    /**
     * Старт наблюдения кэша списка каналов. Каждая непустая эмиссия кэша маппится
     * `List<Channel>` → `uiState.channels` + `cacheState = CacheHit`, так кэш рисуется до
     * первого сетевого `revalidate ok`. Идемпотентно; no-op при выключенном флаге.
     */
    private fun startChannelCacheObservation() {
        if (!offlineCacheFlags.chatList) return
        if (cacheObservationStarted) return
        cacheObservationStarted = true
        cachePaintT0 = kotlinx.datetime.Clock.System.now().toEpochMilliseconds()
        channelCacheRepository.observeChannels()
            .catch { e ->
                // Ошибка флоу кэша не роняет VM.
                if (DebugLogSettings.isEnabledFast()) {
                    DebugLog.record(
                        DebugLog.Category.NETWORK,
                        "ChatListVM cache observer error: ${e::class.simpleName}: ${e.message}",
                    )
                }
            }
            .onEach { cached ->
                if (cached.isNotEmpty()) {
                    // Не затираем пустым кэшем сетевые данные.
                    uiState = uiState.copy(channels = cached, cacheState = CacheReadState.CacheHit)
                    if (!cachePainted) {
                        cachePainted = true
                        val paintMs =
                            (kotlinx.datetime.Clock.System.now().toEpochMilliseconds() - cachePaintT0)
                                .toInt()
                        offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.PaintMs(CacheScreen.CHAT_LIST, paintMs))
                        offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.BlankScreenAverted(CacheScreen.CHAT_LIST))
                        offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.Hit(CacheScreen.CHAT_LIST))
                    }
                } else if (!cachePainted) {
                    offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.Miss(CacheScreen.CHAT_LIST))
                }
            }
            .launchIn(viewModelScope)
    }

    /** `revalidate ok`: пишем свежий список в кэш + телеметрия. */
    private fun onChannelsRevalidateOk(channels: List<Channel>) {
        if (!offlineCacheFlags.chatList) return
        viewModelScope.launch {
            try {
                channelCacheRepository.cacheChannels(channels)
            } catch (e: Exception) {
            }
        }
        uiState = uiState.copy(cacheState = CacheReadState.RevalidateOk)
        offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.RevalidateOk(CacheScreen.CHAT_LIST))
    }

    /**
     * Сбой revalidate: при непустом списке показываем баннер устаревания. При пустом списке —
     * только телеметрия. Возвращает `true`, если баннер показан (caller гасит `isLoading`).
     */
    private fun onChannelsRevalidateFailed(e: Throwable): Boolean {
        if (!offlineCacheFlags.chatList) return false
        if (uiState.channels.isNotEmpty()) {
            uiState = uiState.copy(cacheState = CacheReadState.Stale)
            offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.StaleBannerShown(CacheScreen.CHAT_LIST))
            offlineCacheTelemetrySink.emit(
                OfflineCacheTelemetry.RevalidateFailed(CacheScreen.CHAT_LIST, revalidateFailReason(e)),
            )
            return true
        }
        offlineCacheTelemetrySink.emit(OfflineCacheTelemetry.RevalidateFailed(CacheScreen.CHAT_LIST, revalidateFailReason(e)))
        return false
    }

    fun ensureLoaded() {
        startChannelCacheObservation()
        if ((uiState.channels.isEmpty() || uiState.error != null) && !uiState.isLoading) {
            loadChannels()
        }
    }

    fun loadChannels() {
        if (channelsFetchJob?.isActive == true) return
        val cacheOn = offlineCacheFlags.chatList
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            try {
                uiState = uiState.copy(
                    isLoading = true,
                    error = null,
                    cacheState = if (cacheOn) CacheReadState.Revalidating else uiState.cacheState,
                )

                getChannelsUseCase().onSuccess { channels ->
                    if (cacheOn) {
                        uiState = uiState.copy(channels = channels, isLoading = false)
                        onChannelsRevalidateOk(channels)
                    } else {
                        uiState = uiState.copy(
                            channels = channels,
                            isLoading = false,
                        )
                    }
                }.onFailure { error ->
                    if (cacheOn && onChannelsRevalidateFailed(error)) {
                        uiState = uiState.copy(isLoading = false)
                    } else {
                        uiState = uiState.copy(
                            isLoading = false,
                            // Friendly copy instead of the raw transport message.
                            error = chatListFriendlyError(error),
                        )
                    }
                }
            } finally {
                channelsFetchJob = null
            }
        }
        channelsFetchJob = job
        job.start()
    }

    /**
     * Refresh the channel list on explicit user intent (pull-to-refresh). Ignores
     * re-entrancy via `isRefreshing`/`isLoading` and a debounce. Mirrors [loadChannels]'s
     * network→cache write/fallback (incl. the Stale banner and the error state).
     */
    fun refresh() {
        if (uiState.isRefreshing || uiState.isLoading) return
        val nowMs = Clock.System.now().toEpochMilliseconds()
        // Rate limit: repeated triggers in a short window collapse into one fetch.
        if (nowMs - lastManualRefreshMs < MANUAL_REFRESH_DEBOUNCE_MS) return
        lastManualRefreshMs = nowMs
        val cacheOn = offlineCacheFlags.chatList
        viewModelScope.launch {
            // При включённом кэше помечаем cacheState как Revalidating.
            uiState = uiState.copy(isRefreshing = true, error = null, cacheState = if (cacheOn) CacheReadState.Revalidating else uiState.cacheState)
            getChannelsUseCase().onSuccess { channels ->
                // Stamp the successful fetch time.
                lastManualRefreshMs = Clock.System.now().toEpochMilliseconds()
                uiState = uiState.copy(channels = channels, isRefreshing = false)
                if (cacheOn) onChannelsRevalidateOk(channels)
            }.onFailure { error ->
                // Forget the attempt so a failed pull isn't rate-limited into being a no-op.
                lastManualRefreshMs = 0L
                if (cacheOn && onChannelsRevalidateFailed(error)) {
                    uiState = uiState.copy(isRefreshing = false)
                } else {
                    uiState = uiState.copy(
                        isRefreshing = false,
                        error = chatListFriendlyError(error),
                    )
                }
            }
        }
    }

    fun checkVerificationStatus() {
        viewModelScope.launch {
            uiState = uiState.copy(isCheckingStatus = true)
            checkVerificationUseCase()
                .onSuccess { user ->
                    if (user.verificationStatus == VerificationStatus.VERIFIED) {
                        uiState = uiState.copy(isCheckingStatus = false, error = null)
                        loadChannels()
                    } else {
                        uiState = uiState.copy(
                            isCheckingStatus = false,
                            error = "Ваш аккаунт на модерации. Чаты будут доступны после верификации администратором.",
                        )
                    }
                }
                .onFailure {
                    uiState = uiState.copy(
                        isCheckingStatus = false,
                        error = "Не удалось проверить статус. Попробуйте позже.",
                    )
                }
        }
    }

    fun openDirectMessage(target: DmTarget = DmTarget.MIDEDOR, onChannelReady: (channelId: String) -> Unit) {
        viewModelScope.launch {
            uiState = uiState.copy(isCreatingDm = true)
            chatRepository.getOrCreateDirectChannel(target.slug)
                .onSuccess { channel ->
                    uiState = uiState.copy(isCreatingDm = false)
                    onChannelReady(channel.id)
                    loadChannels()
                }
                .onFailure { error ->
                    uiState = uiState.copy(
                        isCreatingDm = false,
                        error = "Не удалось открыть диалог: ${error.message}",
                    )
                }
        }
    }

    suspend fun revalidateFromScreen() {
        silentRefresh()
    }

    override fun onCleared() {
        super.onCleared()
        // Drop the cached channel list when the ViewModel is cleared. viewModelScope is already
        // cancelled here, so the clear runs in a scope of its own.
        if (offlineCacheFlags.chatList) {
            CoroutineScope(Dispatchers.Default).launch {
                try {
                    channelCacheRepository.clearChannels()
                } catch (e: Exception) {
                }
            }
        }
    }
}

/**
 * Классифицирует исключение ревалидации для баннера статуса бэкенда.
 *
 * Проверяет подстроки в message исключения. При неопознанной ошибке
 * возвращаем HTTP_ERROR (общая формулировка).
 */
fun revalidateFailReason(e: Throwable): com.midedor.shared.cache.RevalidateFailReason {
    // A null message becomes empty, matches nothing and falls through to HTTP_ERROR.
    val msg = e.message.orEmpty()
    // Branches are tried in order, so a message with both "timed out" and "Failed to connect"
    // counts as TIMEOUT.
    return when {
        msg.contains("timeout", ignoreCase = true) ||
            msg.contains("timed out", ignoreCase = true) ->
            com.midedor.shared.cache.RevalidateFailReason.TIMEOUT
        msg.contains("Unable to resolve host", ignoreCase = true) ||
            msg.contains("Failed to connect", ignoreCase = true) ||
            msg.contains("No route to host", ignoreCase = true) ||
            msg.contains("not connected", ignoreCase = true) ||
            msg.contains("Network is unreachable", ignoreCase = true) ||
            msg.contains("Connection refused", ignoreCase = true) ->
            com.midedor.shared.cache.RevalidateFailReason.NETWORK_DOWN
        // A message starting with "{" is taken as a raw response body, so it counts as a parse
        // failure.
        msg.contains("JSON", ignoreCase = true) ||
            msg.contains("Serializer", ignoreCase = true) ||
            msg.trimStart().startsWith("{") ->
            com.midedor.shared.cache.RevalidateFailReason.PARSE_ERROR
        else ->
            com.midedor.shared.cache.RevalidateFailReason.HTTP_ERROR
    }
}

/**
 * Человекочитаемое описание ошибки загрузки списка чатов.
 * HTTP 429 Throttler → вежливый текст; сырой JSON из тела исключения
 * не показывается.
 */
fun chatListFriendlyError(e: Throwable): String {
    // A null message becomes empty, so the isBlank branch below handles it.
    val msg = e.message.orEmpty()
    val pendingText = "Ваш аккаунт на модерации. Чаты будут доступны после верификации администратором."
    return when {
        // 401/403/pending проверяются до rate-limit, иначе ошибка аппрува
        // показалась бы как "Слишком много запросов".
        e is com.midedor.shared.data.api.UnauthorizedException ||
        msg.contains("Unauthorized",  ignoreCase = true) ||
        msg.contains("Forbidden",     ignoreCase = true) ||
        msg.contains("401")                              ||
        msg.contains("403")                              ||
        msg.contains("pending",       ignoreCase = true) ||
        msg.contains("verification",  ignoreCase = true) ||
        msg.contains("верификаци",    ignoreCase = true) ||
        (msg.contains("\"statusCode\"") && (msg.contains("401") || msg.contains("403")))
        -> pendingText
        // This is a plain substring match, so any message containing the digits 429 gets the
        // rate-limit text.
        msg.contains("Too Many Requests", ignoreCase = true) ||
        msg.contains("Throttler",         ignoreCase = true) ||
        msg.contains("429")
        -> "Слишком много запросов. Попробуйте через минуту."
        // This sits before the generic "Exception" branch, so a JSON body never reaches the
        // connectivity hint.
        msg.contains("Illegal input",     ignoreCase = true) ||
        msg.contains("JSON",              ignoreCase = true) ||
        msg.trimStart().startsWith("{")
        -> "Не удалось загрузить чаты"
        msg.contains("Exception",         ignoreCase = true)
        -> "Не удалось загрузить чаты. Проверьте подключение к интернету."
        // Reached only when no keyword matched. Blank or null messages get the short generic text.
        msg.isBlank()
        -> "Не удалось загрузить чаты"
        else -> msg
    }
}
