/*
 * Holds the chat channel list screen state as Compose state and keeps it current from paged
 * channel fetches, channel-read events, push events and connectivity changes. The initial load
 * publishes a first page of 8 channels and then appends later pages, while refresh paths fetch
 * every page before publishing the whole list. When the feature flag is on, results are written to
 * the channel cache and the cache state becomes RevalidateOk, or Stale when a fetch fails while
 * channels are already shown. refreshJob is shared by refresh and refreshIfStale, so only one full
 * fetch runs at a time. Coming back online reconnects the socket and sends a resume message built
 * from each channel's last message id.
 */
package app.chat

import com.midedor.shared.domain.model.Channel
import com.midedor.shared.domain.model.UserRole
import app.cache.Cache
import app.probe.NetworkMonitor
import app.websocket.WebSocketManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.log.DebugLog
import app.log.LogCategory
import app.property.ScreenHelpers
import app.chat.ChatListUiState
import app.cache.CacheState
import app.state.FailureReason

/**
 * ViewModel for the chat channels list.
 */
class ChatListViewModel(
    private val getChannelsUseCase: GetChannelsUseCase,
    private val chatRepository: ChatRepository,
    internal val authRepository: AuthRepository,
    private val checkVerificationUseCase: UserFetcher,
    internal val webSocketManager: WebSocketManager,
    channelReadBus: InitChunkedRequest,
    pushReceivedBus: PushReceivedBus,
    private val notificationPreferencesRepository: NotificationPreferencesRepository,
    networkMonitor: NetworkMonitor,
    private val channelCacheRepository: Cache,
    private val flags: FeatureFlags,
    private val telemetry: Telemetry
) : ViewModel() {
    @Volatile
    private var cacheEnabled = true
    /**
     * Epoch millis of the last accepted refreshIfStale call; starting at 0 lets the first call
     * pass the 2000 ms window.
     */
    private var lastRefreshMillis = 0L
    /**
     * Shared by refresh and refreshIfStale; a new full fetch starts only when this is null or no
     * longer active.
     */
    private var refreshJob: Job? = null
    private var revalidateJob: Job? = null

    /**
     * Starts with an empty channel list and CacheState.LoadingFromCache; only code in this module
     * can replace it.
     */
    var state by mutableStateOf(
        ChatListUiState(
            emptyList(), false, false, null, false, false, UserRole.USER, false, false,
            CacheState.LoadingFromCache
        )
    )
        internal set

    init {
        viewModelScope.launch {
            loadChannelsFromCache()
        }
        // Each channel id from the read bus clears that channel's unread badge locally.
        channelReadBus.events
            .onEach { channelId -> markChannelRead(channelId) }
            .launchIn(viewModelScope)
        // Push events go through the throttled refresh, so a burst of pushes starts at most one
        // fetch per 2000 ms.
        pushReceivedBus.events
            .onEach { refreshIfStale() }
            .launchIn(viewModelScope)
        // distinctUntilChanged reacts only to transitions: online, online, offline, online
        // reconnects and resumes twice, not three times.
        networkMonitor.connectivity
            .map { it.isOnline }
            .distinctUntilChanged()
            .onEach { isOnline ->
                if (isOnline) {
                    // The reconnect is requested before the resume message is built and sent.
                    webSocketManager.reconnect()
                    sendResume()
                }
            }
            .launchIn(viewModelScope)
        revalidateJob?.cancel()
        // revalidate starts a full refresh only when the flag is on.
        revalidateJob = viewModelScope.launch {
            revalidate()
        }
        // Runs alongside the revalidating refresh, and both publish into state.channels.
        viewModelScope.launch {
            loadChannels()
        }
    }

    /**
     * Mark channel as read: clears its unread count in the list.
     */
    private fun markChannelRead(channelId: String) {
        // The server-side mark happens only with the flag on, while the local unread reset below
        // always runs.
        if (flags.isEnabled()) {
            viewModelScope.launch {
                chatRepository.markChannelRead(channelId)
            }
        }
        val current = state.channels
        val idx = current.indexOfFirst { it.id == channelId }
        // An unknown id or an already-zero count leaves state untouched.
        if (idx == -1) return
        val channel = current[idx]
        if (channel.unreadCount == 0) return
        // Builds a new list so the published list is replaced rather than mutated in place.
        val updated = current.toMutableList().apply {
            this[idx] = channel.copy(unreadCount = 0)
        }
        state = state.copy(channels = updated)
    }

    /**
     * Writes a single page. The write is skipped when the flag is off or the page is empty, and
     * failures are only logged with scope "partial".
     */
    private fun cacheChannels(channels: List<Channel>) {
        if (!flags.isEnabled()) return
        if (channels.isEmpty()) return
        viewModelScope.launch {
            try {
                channelCacheRepository.write(channels)
            } catch (e: Exception) {
                logCacheWriteFailure("partial", e)
            }
        }
    }

    /**
     * Writes the full list in the background and sets RevalidateOk right away, without waiting for
     * the write to finish; write failures are logged with scope "complete".
     */
    private fun onRevalidateOk(channels: List<Channel>) {
        if (!flags.isEnabled()) return
        viewModelScope.launch {
            try {
                channelCacheRepository.write(channels)
            } catch (e: Exception) {
                logCacheWriteFailure("complete", e)
            }
        }
        state = state.copy(cacheState = CacheState.RevalidateOk)
        logEvent("cache.revalidate_ok", mapOf("screen" to "chatlist"))
    }

    private fun loadChannelsFromCache() {
        // Only marks the cache state; no cache read happens here.
        state = state.copy(cacheState = CacheState.LoadingFromCache)
    }

    private suspend fun loadChannels() {
        // The first page of 8 is shown as soon as it arrives.
        getChannelsUseCase(limit = 8, cursor = null)
            .onSuccess { response ->
                state = state.copy(channels = response.items)
                // With 8 items and hasMore true, this logs "partial", caches the page, then
                // continues from nextCursor with those 8 as the starting list.
                logRenderCounts(if (response.hasMore) "partial" else "complete")
                if (response.hasMore) {
                    if (cacheEnabled) {
                        cacheChannels(response.items)
                    }
                    loadRemainingPages(response.nextCursor, response.items, cacheEnabled)
                } else if (cacheEnabled) {
                    onRevalidateOk(response.items)
                }
            }
            .onFailure { error -> handleRevalidateFailure(error) }
    }

    /**
     * Fetches every page of channels; fails with the first page error.
     */
    private suspend fun fetchAllChannels(): Result<List<Channel>> {
        val allChannels = mutableListOf<Channel>()
        var nextCursor: String? = null
        // With 20 channels this fetches pages of 8, 8 and 4; the third has hasMore false, so all
        // 20 are returned, while any page error returns that failure.
        while (true) {
            val response = getChannelsUseCase(limit = 8, cursor = nextCursor)
                .getOrElse { return Result.failure(it) }
            allChannels += response.items
            // A null cursor also ends the loop, even when hasMore is true.
            if (!response.hasMore || response.nextCursor == null) {
                return Result.success(allChannels)
            }
            nextCursor = response.nextCursor
        }
    }

    /**
     * Continues paging from [cursor], publishing each page; stops silently on the first error.
     */
    private suspend fun loadRemainingPages(cursor: String?, loaded: List<Channel>, writeCache: Boolean) {
        // Copies the list so appends never touch the caller's list.
        val allChannels = loaded.toMutableList()
        var complete = false
        var nextCursor = cursor
        while (nextCursor != null) {
            // An error ends paging; complete stays false, so RevalidateOk is not set and the pages
            // already shown remain.
            val response = getChannelsUseCase(limit = 8, cursor = nextCursor).getOrNull() ?: break
            allChannels += response.items
            // Publishes a snapshot after every page so the list grows page by page.
            state = state.copy(channels = allChannels.toList())
            logRenderCounts(if (response.hasMore) "partial" else "complete")
            // Only non-final pages are written one by one, because the final page is covered when
            // onRevalidateOk writes the whole list.
            if (response.hasMore && writeCache) {
                cacheChannels(response.items)
            }
            if (!response.hasMore) {
                complete = true
            }
            // A null nextCursor with hasMore true also ends the loop without marking it complete.
            nextCursor = if (response.hasMore) response.nextCursor else null
        }
        if (complete && writeCache) {
            onRevalidateOk(allChannels)
        }
    }

    fun refreshIfStale() {
        // Returns if a refresh job is still running.
        if (refreshJob != null && refreshJob?.isActive == true) return
        val now = Clock.System.now().toEpochMilliseconds()
        // With the last call at 10_000 ms, a call at 11_500 is ignored (1500 < 2000) and one at
        // 12_000 proceeds; the timestamp is set before fetching, so a failed refresh still counts.
        if (now - lastRefreshMillis < 2000) return
        lastRefreshMillis = now
        // The flag is read once at launch, so the outcome of this fetch follows that value even if
        // the flag changes mid-fetch.
        val currentCacheEnabled = flags.isEnabled()
        // Started lazily so the job is stored before it runs.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            state = state.copy(isRefreshing = true)
            // The list is replaced only after every page succeeds, and any page failure keeps the
            // current list.
            fetchAllChannels()
                .onSuccess { channels ->
                    state = state.copy(isRefreshing = false, channels = channels)
                    logRenderCounts("complete")
                    if (currentCacheEnabled) {
                        onRevalidateOk(channels)
                    }
                }
                .onFailure { error ->
                    state = state.copy(isRefreshing = false)
                    handleRevalidateFailure(error)
                }
        }
        refreshJob = job
        job.start()
    }

    /**
     * Same flow as refreshIfStale but without the time throttle, and it does not update
     * lastRefreshMillis.
     */
    fun refresh() {
        if (refreshJob != null && refreshJob?.isActive == true) return
        val currentCacheEnabled = flags.isEnabled()
        // Started lazily so the job is stored before it runs.
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            state = state.copy(isRefreshing = true)
            fetchAllChannels()
                .onSuccess { channels ->
                    state = state.copy(isRefreshing = false, channels = channels)
                    logRenderCounts("complete")
                    if (currentCacheEnabled) {
                        onRevalidateOk(channels)
                    }
                }
                .onFailure { error ->
                    state = state.copy(isRefreshing = false)
                    handleRevalidateFailure(error)
                }
        }
        refreshJob = job
        job.start()
    }

    private fun logRenderCounts(source: String) {
        if (!ScreenHelpers.enabled) return
        DebugLog.log(
            LogCategory.NETWORK,
            "chatlist.render_counts source=$source channels=${state.channels.size}"
        )
    }

    private fun logCacheWriteFailure(scope: String?, error: Exception) {
        if (ScreenHelpers.enabled) {
            DebugLog.log(
                LogCategory.NETWORK,
                "chatlist.cache_write_fail scope=$scope error=${error.javaClass.simpleName}"
            )
        }
    }

    /**
     * Logs an event followed by its fields as sorted key=value pairs.
     */
    private fun logEvent(name: String, fields: Map<String, String>) {
        // Sorting keys gives a stable order, so fields screen=chatlist and reason=x log as "name
        // reason=x screen=chatlist".
        val formatted = fields.entries
            .sortedBy { it.key }
            .joinToString(" ") { "${it.key}=${it.value}" }
        // Unlike the other log helpers, this one does not check ScreenHelpers.enabled.
        DebugLog.log(LogCategory.NETWORK, if (formatted.isNotEmpty()) "$name $formatted" else name)
    }

    /**
     * Returns true only when the flag is on and channels are shown, which switches to the Stale
     * banner; with an empty list it only logs and leaves cacheState unchanged.
     */
    private fun handleRevalidateFailure(error: Throwable): Boolean {
        if (!flags.isEnabled()) return false
        return if (state.channels.isNotEmpty()) {
            state = state.copy(cacheState = CacheState.Stale)
            logEvent("cache.stale_banner_shown", mapOf("screen" to "chatlist"))
            logEvent(
                "cache.revalidate_failed",
                mapOf("screen" to "chatlist", "reason" to FailureReason.from(error).value)
            )
            true
        } else {
            logEvent(
                "cache.revalidate_failed",
                mapOf("screen" to "chatlist", "reason" to FailureReason.from(error).value)
            )
            false
        }
    }

    /**
     * Sends the last known message id of each channel so the server can resume the streams.
     */
    private suspend fun sendResume() {
        val cursors = mutableListOf<Pair<String, Long>>()
        for (channel in state.channels) {
            // Channels whose last id is missing, non-numeric or not positive are left out.
            val lastId = chatRepository.getLastMessageId(channel.id)?.toLongOrNull()
            if (lastId != null && lastId > 0L) {
                cursors += channel.id to lastId
            }
        }
        // No message is sent when no channel qualifies.
        if (cursors.isEmpty()) return
        val valid = cursors.filter { (channelId, lastId) -> channelId.isNotEmpty() && lastId > 0L }
        if (valid.isEmpty()) return
        // Produces {"type":"resume","channels":[{"channelId":…,"lastId":…}]}.
        val message = buildJsonObject {
            put("type", "resume")
            put("channels", buildJsonArray {
                for ((channelId, lastId) in valid) {
                    add(buildJsonObject {
                        put("channelId", channelId)
                        put("lastId", lastId)
                    })
                }
            })
        }
        // Encodes with the socket manager's own Json instance.
        webSocketManager.send(webSocketManager.json.encodeToString(JsonObject.serializer(), message))
    }

    /**
     * Going through refresh means this shares the refreshJob guard.
     */
    private fun revalidate() {
        if (!flags.isEnabled()) return
        refresh()
    }

    override fun onCleared() {
        super.onCleared()
        if (flags.isEnabled()) {
            // Uses a standalone scope because viewModelScope is already cancelled by the time
            // onCleared runs, so a launch there would never execute.
            CoroutineScope(Dispatchers.Default).launch {
                channelCacheRepository.clear()
            }
        }
    }

}
