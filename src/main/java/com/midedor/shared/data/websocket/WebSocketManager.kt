package com.midedor.shared.data.websocket

import com.midedor.shared.data.network.AltPortStore
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.wire.dto.MessageDto
import com.midedor.shared.wire.ws.ChannelPermissionsDto
import com.midedor.shared.wire.ws.TypingUserDto
import com.midedor.shared.wire.ws.WebSocketEvent
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.datetime.Clock

/**
 * Manages a WebSocket connection to the server.
 *
 * Features:
 * - Authentication via a Bearer `Authorization` header (reads access token from TokenStorage)
 * - Automatic reconnection with exponential backoff (capped at 30s)
 * - Maximum retry limit for pending frames with a failure event
 * - Pending message queue for offline sends (flushed on reconnect)
 * - Typed event emission via SharedFlow
 * - Connection state tracking via StateFlow
 */
class WebSocketManager(
    private val wsUrl: String,
    private val tokenStorage: TokenStorage,
    internal val json: Json,
    private val refreshTokens: suspend () -> Boolean = { false },
    /**
     * Time-to-open callback fired with the elapsed milliseconds of a connection attempt.
     * `success` is true once the handshake reached CONNECTED, false when the dial failed
     * (the reconnect loop will continue).
     */
    internal val onWsConnectMs: (suspend (elapsedMs: Long, success: Boolean) -> Unit)? = null,
    /**
     * Optional connector injection. When non-null, the WebSocket handshake is delegated
     * to this connector instead of the built-in open.
     */
    connectorOverride: WsConnector? = null,
) {
    internal var session: WebSocketSession? = null
    // Shared HttpClient with WebSockets installed so we can call client.webSocket{}.
    // Ping interval: 8s.
    private val pingIntervalMs: Long = 8_000L
    private val client: HttpClient = createWebSocketHttpClient(pingIntervalMs)
    // Routes the actual WS handshake. Default delegates to client.webSocket{}; an
    // injected connector replaces it.
    private val connector: WsConnector = connectorOverride ?: object : WsConnector {
        override suspend fun open(
            url: String,
            bearerToken: String,
            handler: suspend (WebSocketSession) -> Unit,
        ) {
            // The bearer token is sent only as a handshake header and is read fresh on each dial.
            client.webSocket(urlString = url, request = {
                header(HttpHeaders.Authorization, "Bearer $bearerToken")
            }) { handler(this) }
        }
    }
    // Test-visible view onto the connect-generation gate.
    internal val epochGate: WsConnectionEpochGate = WsConnectionEpochGate()
    private val connectGate: Mutex = Mutex()
    private val reconnectDebounceMs: Long = 8_000L
    private var connectionJob: Job? = null
    private var senderJob: Job? = null
    private var scopeJob: CompletableJob = SupervisorJob()
    private var scope: CoroutineScope = CoroutineScope(scopeJob + Dispatchers.Default)

    // Sends never suspend. Once 64 frames are waiting, the oldest are discarded and no event
    // reports it.
    private var sendChannel = Channel<String>(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    // emit suspends when a subscriber is more than 64 events behind. With no subscribers, events
    // are dropped.
    internal val _events = MutableSharedFlow<WebSocketEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<WebSocketEvent> = _events.asSharedFlow()

    internal val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    internal var reconnectAttempt = 0
    private val maxReconnectDelay = 30_000L
    private val baseReconnectDelay = 1_000L
    private val maxRetries = 5

    /**
     * Timestamp of the most recent dial attempt. Used to debounce rapid reconnect storms.
     * Cleared on explicit [disconnect] / [destroy] so the next [connect] is allowed immediately.
     */
    @Volatile
    private var lastDialAttemptAtMs: Long = 0L

    /**
     * Current active channel ID, tracked locally so we can re-emit it after
     * a reconnect without requiring the UI to re-call [setActiveChannel].
     */
    @Volatile
    internal var currentActiveChannelId: String? = null

    // Pending messages sent while disconnected — flushed on reconnect.
    private val pendingMessagesMutex = Mutex()
    private val pendingMessages = mutableListOf<PendingFrame>()

    /**
     * Connect to the WebSocket server with automatic reconnection support.
     */
    fun connect() {
        // connect is fire-and-forget and returns before the gate is taken.
        scope.launch { ensureConnectLoop() }
    }

    /**
     * Ensure exactly one connect loop is active. Idempotent across concurrent callers.
     * Skips new dial if an alive connectionJob exists or if the last dial attempt was
     * less than [reconnectDebounceMs] ago, unless that loop is waiting out its backoff.
     * On debounce: logs and returns (state unchanged).
     * Otherwise: tears down the old job and session, spawns a fresh loop and makes sure
     * the sender loop is running.
     */
    private suspend fun ensureConnectLoop() {
        connectGate.withLock {
            val existing = connectionJob
            // A loop waiting out its backoff is replaced, so a connect (the network back, a reset)
            // dials now instead of after up to 30 s.
            val backingOff = _connectionState.value == ConnectionState.RECONNECTING
            // A running loop already handles reconnects, so the call is coalesced rather than
            // starting a second dialer.
            if (existing != null && existing.isActive && !backingOff) {
                logDebug("connect: loop already active — coalesced")
                return
            }
            val now = currentTimeMillis()
            val sinceLastDial = now - lastDialAttemptAtMs
            // A value of 0 means never dialed, or reset by disconnect/destroy, and skips the
            // debounce. Example: a dial at t=10_000 and a connect at t=15_000 give 5_000 < 8_000,
            // so the call is dropped. Nothing is rescheduled; the caller must call connect again.
            if (!backingOff && lastDialAttemptAtMs != 0L && sinceLastDial < reconnectDebounceMs) {
                logDebug("connect: debounced (last dial ${sinceLastDial}ms ago < ${reconnectDebounceMs}ms)")
                return
            }
            teardownCurrentConnection()
            connectionJob = scope.launch { connectLoop() }
            startSenderLoop()
        }
    }

    /**
     * Tear down any existing connection for a clean reconnect.
     *
     * Ordering matters: bump epoch first so any in-flight callback loses the gate;
     * capture the old connectionJob, then clear the slot before cancelling it.
     */
    private suspend fun teardownCurrentConnection() {
        // The epoch is bumped before anything is cancelled, so a handler or onSessionEnded of the
        // old connection already fails isLive by the time it runs.
        epochGate.beginConnection()
        val oldJob = connectionJob
        connectionJob = null
        oldJob?.cancel()
        val oldSession = session
        session = null
        oldSession?.let { s ->
            try { s.close(CloseReason(CloseReason.Codes.NORMAL, "Reconnect teardown")) } catch (_: Exception) {}
        }
        // The join comes after the close, so the old loop has fully unwound before a new one is
        // launched. Its onSessionEnded then sees a stale epoch and returns without touching state.
        oldJob?.join()
    }

    /**
     * Start (or refresh) the sender-coroutine that consumes [sendChannel] and forwards
     * frames to the active [session]. The channel and sender lifespan are tied to this
     * WebSocketManager instance so sends issued BEFORE the first connect succeeds still
     * reach the wire (or the pending-messages buffer), rather than being silently dropped.
     */
    private fun startSenderLoop() {
        // At most one sender consumes sendChannel; a second call while it runs does nothing.
        if (senderJob?.isActive == true) return
        senderJob = scope.launch {
            for (text in sendChannel) {
                val s = session
                // A session alone is not enough. In the window between the handler setting session
                // and setting CONNECTED, frames go to pendingMessages instead of the wire.
                val connected = _connectionState.value == ConnectionState.CONNECTED
                if (s != null && connected) {
                    try {
                        s.send(Frame.Text(text))
                    } catch (_: Exception) {
                        // Frame was dequeued but couldn't be delivered — save for reconnect.
                        pendingMessagesMutex.withLock {
                            // A frame that failed to send goes to the end of pendingMessages and
                            // waits for the next flush.
                            pendingMessages.add(PendingFrame(text, extractTrackingId(text)))
                        }
                    }
                } else {
                    // No live session; queue for flush on next connect.
                    pendingMessagesMutex.withLock {
                        pendingMessages.add(PendingFrame(text, extractTrackingId(text)))
                    }
                }
            }
        }
    }

    /**
     * Disconnect from the WebSocket server and stop reconnection attempts.
     */
    fun disconnect() {
        // Cancel pending reconnect immediately.
        connectionJob?.cancel()
        // The stamp is cleared now and again under the gate, because a connectLoop still running
        // may restamp it in between.
        lastDialAttemptAtMs = 0L
        // Teardown runs under connectGate so it cannot interleave with ensureConnectLoop.
        scope.launch {
            connectGate.withLock {
                teardownCurrentConnection()
                lastDialAttemptAtMs = 0L
                // State is set here explicitly because, after the epoch bump, the cancelled loop's
                // onSessionEnded returns false and never reports DISCONNECTED.
                _connectionState.value = ConnectionState.DISCONNECTED
                _events.emit(WebSocketEvent.Disconnected)
            }
        }
    }

    /**
     * Redial now ("Сбросить", a port switch): the old connection is torn down and the new loop
     * started under [connectGate] in one step, so no disconnect can land after the new loop.
     */
    fun reconnect() {
        scope.launch {
            connectGate.withLock {
                teardownCurrentConnection()
                lastDialAttemptAtMs = 0L
                connectionJob = scope.launch { connectLoop() }
                startSenderLoop()
            }
        }
    }

    /**
     * Main connection loop — connects, listens, and reconnects on failure.
     *
     * Per-connection defenses:
     * - [epochGate] drops callbacks from a superseded connection.
     * - Debounce + single-flight [connectGate] prevent rapid reconnect storms.
     */
    internal suspend fun connectLoop() {
        while (currentCoroutineContext().isActive) {
            // Claim a fresh epoch for this connection attempt.
            val myEpoch = connectGate.withLock { epochGate.beginConnection() }
            _connectionState.value = ConnectionState.CONNECTING
            // The token is read on every pass so a refreshed one is picked up. A null token ends
            // the loop for good, and only a new connect restarts it.
            val token = tokenStorage.getAccessToken()
            if (token == null) {
                _connectionState.value = ConnectionState.DISCONNECTED
                _events.emit(WebSocketEvent.Error("AUTH", "No access token available"))
                break
            }
            // Set when the dial or the live session indicates an auth rejection.
            var authRejected = false
            val connectStartMs = currentTimeMillis()
            // The stamp is taken before dialing, so the debounce also counts dials that fail.
            lastDialAttemptAtMs = connectStartMs
            // Dial through AltPortStore so a recorded transport failure can move to its alternate URL.
            val dialUrl = AltPortStore.wsUrlFor(wsUrl)
            var connectResult: Exception? = null
            try {
                connector.open(dialUrl, token) { s ->
                    // Publish the live session for the sender loop and the pending flush.
                    session = s
                    // Do NOT reset reconnectAttempt here — the connection is not healthy
                    // until the server responds to our first message. A server-closed socket
                    // silently fires connectionState=CONNECTED and then auth_failed; if we
                    // reset the counter before the auth round-trip we spin at 1 s forever.
                    // Reset only when there is verified live traffic (first inbound message).

                    // A superseded connection must not flip the shared state to CONNECTED.
                    if (!epochGate.isLive(myEpoch)) {
                        logDebug("handler: stale epoch=$myEpoch current=${epochGate.current} — skipping CONNECTED")
                        // Returning ends the handler, so the connector closes this session. The
                        // outer loop then gets false from onSessionEnded and exits.
                        return@open
                    }
                    _connectionState.value = ConnectionState.CONNECTED
                    // Flushed once CONNECTED is set, so frames queued while the session opened
                    // are included and later ones go straight to the wire.
                    flushPendingMessages()

                    // Re-emit active channel selection so the server knows which channel
                    // to prioritize after a reconnect.
                    currentActiveChannelId?.let { ch -> setActiveChannel(ch) }
                    _events.emit(WebSocketEvent.Connected)
                    // Callback errors are swallowed so a metrics failure cannot break the
                    // connection.
                    try { onWsConnectMs?.invoke(currentTimeMillis() - connectStartMs, true) } catch (_: Exception) {}

                    try {
                        for (frame in s.incoming) {
                            // This is checked on every frame, so a superseded read loop stops at
                            // its next inbound frame.
                            if (!epochGate.isLive(myEpoch)) {
                                logDebug("handler: stale epoch=$myEpoch current=${epochGate.current} — stopping read loop")
                                break
                            }
                            when (frame) {
                                is Frame.Text -> {
                                    val text = frame.readText()
                                    // The auth check runs before the counter reset, so a rejected
                                    // token never clears the backoff.
                                    if (isAuthFailureFrame(text)) {
                                        // Token rejected; leave so the outer loop refreshes it.
                                        authRejected = true
                                        // Leaving the loop returns from open normally, so
                                        // connectResult stays null and authRejected alone drives
                                        // the refresh path.
                                        break
                                    }
                                    reconnectAttempt = 0
                                    handleIncomingMessage(text)
                                }
                                is Frame.Close -> {
                                    // Server sent a clean close frame; exit read loop so
                                    // client.webSocket{} can unwind and the outer while
                                    // loop schedules a reconnect.
                                    logDebug("handler: server close frame received — initiating reconnect")
                                    break
                                }
                                else -> {}
                            }
                        }
                    } catch (_: Exception) {
                        // A read error ends the session like a transport failure: no auth refresh,
                        // normal backoff.
                        logDebug("handler: read-loop threw — exiting for reconnect")
                    }
                    // The session is over — clear it so sends immediately skip the dead socket.
                    if (epochGate.isLive(myEpoch)) {
                        session = null
                    }
                }
            } catch (e: CancellationException) {
                // On the JVM, kotlinx cancellation uses this exception type. Rethrowing it lets a
                // cancel from teardown or disconnect end the loop instead of being recorded as a
                // dial failure.
                throw e
            } catch (e: Exception) {
                connectResult = e
            }
            if (connectResult != null) {
                // Auth is inferred from the exception text. For example, "Token expired" or a
                // message containing close code 1008 counts as auth, while a null message becomes
                // "" and counts as a transport failure.
                val msg = connectResult.message?.lowercase() ?: ""
                val looksLikeAuth = msg.contains("token") || msg.contains("auth") ||
                    msg.contains("expired") || msg.contains("1008")
                if (looksLikeAuth) authRejected = true
                try { onWsConnectMs?.invoke(currentTimeMillis() - connectStartMs, false) } catch (_: Exception) {}

                // Only transport failures are recorded with AltPortStore.
                if (!authRejected) {
                    // The failure is keyed by exception class name. The fallback covers classes
                    // with no simple name, such as anonymous ones.
                    AltPortStore.noteFailure(connectResult::class.simpleName ?: "ws_transport_fail")
                }
            }

            // ── PER-CONNECTION TEARDOWN (single-writer-per-axis) ──
            // Stale epoch ⇒ a newer connectLoop owns the state slot. Exit silently, abort
            // the reconnect backoff, and DO NOT mutate session/state from here.
            if (!onSessionEnded(myEpoch)) return

            if (!currentCoroutineContext().isActive) break

            if (authRejected) {
                // Token expired/rejected — refresh and retry.
                logError("connectLoop: auth rejected — attempting token refresh")
                // A refresh that throws is treated the same as one that returns false: terminal
                // AuthFailed, and the loop stops, unless the loop was cancelled meanwhile.
                val refreshed = try {
                    refreshTokens()
                } catch (_: Exception) {
                    false
                }
                // A teardown during the refresh ("Сбросить", a port switch) is no auth failure.
                if (!currentCoroutineContext().isActive) break
                if (!refreshed) {
                    // Refresh failed — surface the terminal failure and stop retrying.
                    logError("connectLoop: refresh failed — emitting AuthFailed and stopping")
                    _connectionState.value = ConnectionState.DISCONNECTED
                    _events.emit(WebSocketEvent.AuthFailed)
                    break
                }
                // Successful refresh: the first redial with the fresh token is immediate; a
                // repeated rejection after that falls through to the backoff below.
                authRejected = false
                if (reconnectAttempt == 0) {
                    reconnectAttempt = 1
                    // This continue skips the backoff and the debounce, and the next pass reads the
                    // refreshed token from TokenStorage.
                    continue
                }
            }

            // Non-auth transport failure — exponential backoff then retry.
            reconnectAttempt += 1
            // reconnectAttempt is already 1 on the first backoff, so the waits run 2s, 4s, 8s,
            // 16s, then 32s capped to 30s. minOf(…, 5) keeps the shift at 5 or less, so the delay
            // cannot overflow however many attempts pile up.
            val delay = (baseReconnectDelay * (1L shl minOf(reconnectAttempt, 5)))
                .coerceAtMost(maxReconnectDelay)
            _events.emit(WebSocketEvent.Reconnecting)
            _connectionState.value = ConnectionState.RECONNECTING
            delay(delay)
        }
    }

    /**
     * Epoch-gated per-connection teardown. Returns false (and does nothing) if the
     * current [epoch] has been superseded by a newer connection attempt.
     */
    internal suspend fun onSessionEnded(epoch: Long): Boolean {
        if (!epochGate.isLive(epoch)) {
            logDebug("onSessionEnded: stale epoch=$epoch current=${epochGate.current} — dropped")
            return false
        }
        // This runs after every session end, including failed dials, so Disconnected is emitted
        // before each Reconnecting.
        session = null
        _connectionState.value = ConnectionState.DISCONNECTED
        _events.emit(WebSocketEvent.Disconnected)
        return true
    }

    /**
     * Returns true if [text] is an `auth_failed` / `auth_fail` frame, or an `error` frame whose
     * `data.code` is an auth-failure code. Peeks at the raw shape before the typed parse.
     */
    internal fun isAuthFailureFrame(text: String): Boolean {
        return try {
            val root = json.parseToJsonElement(text).jsonObject
            val type = root["type"]?.jsonPrimitive?.contentOrNull ?: return false
            when (type) {
                "auth_failed", "auth_fail" -> true
                "error" -> {
                    val data = root["data"]?.jsonObject
                    // A missing code becomes "", which never matches, so the frame is not treated
                    // as auth.
                    val code = data?.get("code")?.jsonPrimitive?.contentOrNull ?: ""
                    code == "AUTH_FAIL" || code == "auth_fail" || code == "AUTH_FAILED"
                }
                else -> false
            }
        } catch (_: Exception) {
            // Non-JSON or non-object text returns false here, and handleIncomingMessage then
            // reports it as a PARSE error.
            false
        }
    }

    /**
     * Parse an incoming WebSocket text frame and emit the appropriate event.
     */
    internal suspend fun handleIncomingMessage(text: String) {
        try {
            // Any decode or field-type failure becomes a PARSE error event. Unknown types produce
            // null and emit nothing.
            val wsMessage = json.decodeFromString<WsIncomingMessage>(text)
            val event = parseEvent(wsMessage, text)
            event?.let { _events.emit(it) }
        } catch (e: Exception) {
            _events.emit(WebSocketEvent.Error("PARSE", "Failed to parse: ${e.message}"))
        }
    }

    /**
     * Parse a [WsIncomingMessage] into a typed [WebSocketEvent], or null for
     * unknown event types.
     */
    private fun parseEvent(wsMessage: WsIncomingMessage, rawText: String): WebSocketEvent? {
        // The `data` field from the envelope contains the typed payload.
        // If `data` is absent, the envelope object itself is used.
        val rawJson = json.parseToJsonElement(rawText).jsonObject
        // Only a missing "data" key (null) falls back to the envelope. An explicit "data": null
        // yields JsonNull; its .jsonObject then throws, which surfaces as a PARSE error.
        val data = rawJson["data"] ?: rawJson

        return when (wsMessage.type) {
            "message.new" -> {
                val msg = json.decodeFromJsonElement(MessageDto.serializer(), data.jsonObject["message"] ?: data)
                WebSocketEvent.NewMessage(msg)
            }
            "message.updated" -> {
                val msg = json.decodeFromJsonElement(MessageDto.serializer(), data.jsonObject["message"] ?: data)
                WebSocketEvent.UpdatedMessage(msg)
            }
            "message.deleted" -> {
                // A missing required field returns null, so the event is dropped with no error.
                WebSocketEvent.DeletedMessage(
                    messageId = data.jsonObject["messageId"]?.jsonPrimitive?.content ?: return null,
                    channelId = data.jsonObject["channelId"]?.jsonPrimitive?.content ?: return null,
                )
            }
            "message.pinned" -> {
                val msg = json.decodeFromJsonElement(MessageDto.serializer(), data.jsonObject["message"] ?: data)
                WebSocketEvent.MessagePinned(msg)
            }
            "message.unpinned" -> {
                WebSocketEvent.MessageUnpinned(
                    messageId = data.jsonObject["messageId"]?.jsonPrimitive?.content ?: return null,
                    channelId = data.jsonObject["channelId"]?.jsonPrimitive?.content ?: return null,
                )
            }
            "messages.batch" -> {
                val channelId = data.jsonObject["channelId"]?.jsonPrimitive?.content ?: return null
                // A missing list becomes empty, but a missing channelId still drops the event.
                val msgs = data.jsonObject["messages"]?.let {
                    json.decodeFromJsonElement(ListSerializer(MessageDto.serializer()), it)
                } ?: emptyList()
                WebSocketEvent.MessageBatch(
                    channelId = channelId,
                    messages = msgs,
                )
            }
            "presence.update" -> {
                WebSocketEvent.PresenceUpdate(
                    userId = data.jsonObject["userId"]?.jsonPrimitive?.content ?: return null,
                    status = data.jsonObject["status"]?.jsonPrimitive?.content ?: return null,
                )
            }
            "typing.update" -> {
                val channelId = data.jsonObject["channelId"]?.jsonPrimitive?.content ?: return null
                val users = data.jsonObject["users"]?.let {
                    json.decodeFromJsonElement(ListSerializer(TypingUserDto.serializer()), it)
                } ?: emptyList()
                WebSocketEvent.TypingUpdate(
                    channelId = channelId,
                    users = users,
                )
            }
            "message.reaction_added" -> {
                WebSocketEvent.ReactionAdded(
                    messageId = data.jsonObject["messageId"]?.jsonPrimitive?.content ?: return null,
                    emoji = data.jsonObject["emoji"]?.jsonPrimitive?.content ?: return null,
                    userId = data.jsonObject["userId"]?.jsonPrimitive?.content ?: return null,
                )
            }
            "message.reaction_removed" -> {
                WebSocketEvent.ReactionRemoved(
                    messageId = data.jsonObject["messageId"]?.jsonPrimitive?.content ?: return null,
                    emoji = data.jsonObject["emoji"]?.jsonPrimitive?.content ?: return null,
                    userId = data.jsonObject["userId"]?.jsonPrimitive?.content ?: return null,
                )
            }
            "channel.read" -> {
                val channelId = data.jsonObject["channelId"]?.jsonPrimitive?.content ?: return null
                val userId = data.jsonObject["userId"]?.jsonPrimitive?.content ?: return null
                // An absent lastReadMessageId is passed on as "" rather than dropping the event.
                val lastReadMessageId = data.jsonObject["lastReadMessageId"]?.jsonPrimitive?.content ?: ""
                WebSocketEvent.ChannelRead(channelId, userId, lastReadMessageId)
            }
            "resume.batch" -> {
                val channelId = data.jsonObject["channelId"]?.jsonPrimitive?.content ?: return null
                val msgs = data.jsonObject["messages"]?.let {
                    json.decodeFromJsonElement(ListSerializer(MessageDto.serializer()), it)
                } ?: emptyList()
                // Only the exact strings "true"/"false" are accepted, which is how JSON booleans
                // print. Anything else, or an absent field, means false.
                val hasMore = data.jsonObject["hasMore"]?.jsonPrimitive?.content?.toBooleanStrictOrNull() ?: false
                WebSocketEvent.ResumeBatch(channelId, msgs, hasMore)
            }
            "resume.complete" -> {
                val channelId = data.jsonObject["channelId"]?.jsonPrimitive?.content ?: return null
                WebSocketEvent.ResumeComplete(channelId)
            }
            "resume.tooOld" -> {
                val channelId = data.jsonObject["channelId"]?.jsonPrimitive?.content ?: return null
                WebSocketEvent.ResumeTooOld(channelId)
            }
            "auth_failed", "auth_fail" -> WebSocketEvent.AuthFailed
            "user.profile_updated" -> WebSocketEvent.ProfileUpdated(
                feedAccess = data.jsonObject["feedAccess"]?.jsonPrimitive?.booleanOrNull ?: true,
            )
            "channel.permissions_updated" -> {
                val channelId = data.jsonObject["channelId"]?.jsonPrimitive?.content ?: return null
                // Unlike the list payloads, missing permissions drop the event rather than
                // defaulting.
                val perms = data.jsonObject["permissions"]?.let {
                    json.decodeFromJsonElement(ChannelPermissionsDto.serializer(), it)
                } ?: return null
                WebSocketEvent.PermissionsUpdated(channelId, perms)
            }
            "user.banned" -> WebSocketEvent.UserBanned(
                channelId = data.jsonObject["channelId"]?.jsonPrimitive?.contentOrNull,
                reason = data.jsonObject["reason"]?.jsonPrimitive?.contentOrNull,
            )
            "error" -> {
                // These auth codes match the list in isAuthFailureFrame; the two lists need to
                // change together.
                val code = data.jsonObject["code"]?.jsonPrimitive?.contentOrNull ?: "UNKNOWN"
                val message = data.jsonObject["message"]?.jsonPrimitive?.contentOrNull ?: "Unknown error"
                // Auth-failure codes are surfaced as AuthFailed rather than a generic error.
                when (code) {
                    "AUTH_FAILED", "AUTH_FAIL", "auth_fail" -> WebSocketEvent.AuthFailed
                    else -> WebSocketEvent.Error(
                        code = code,
                        message = message,
                    )
                }
            }
            // Unknown event types are ignored.
            else -> null
        }
    }

    // ── Outgoing message helpers ─────────────────────────────────────────

    fun sendMessage(channelId: String, content: String?, msgType: String = "text", mediaUrl: String? = null, replyToId: String? = null) {
        // Null optionals are omitted from the frame rather than sent as JSON null.
        send(buildJsonObject {
            put("type", "message.send")
            put("channelId", channelId)
            content?.let { put("content", it) }
            put("msgType", msgType)
            mediaUrl?.let { put("mediaUrl", it) }
            replyToId?.let { put("replyToId", it) }
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    fun editMessage(messageId: String, content: String) {
        send(buildJsonObject {
            put("type", "message.edit")
            put("messageId", messageId)
            put("content", content)
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    fun deleteMessage(messageId: String) {
        send(buildJsonObject {
            put("type", "message.delete")
            put("messageId", messageId)
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    fun reactToMessage(messageId: String, emoji: String) {
        send(buildJsonObject {
            put("type", "message.react")
            put("messageId", messageId)
            put("emoji", emoji)
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    fun unreactToMessage(messageId: String, emoji: String) {
        send(buildJsonObject {
            put("type", "message.unreact")
            put("messageId", messageId)
            put("emoji", emoji)
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    fun startTyping(channelId: String) {
        send(buildJsonObject {
            put("type", "typing.start")
            put("channelId", channelId)
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    fun stopTyping(channelId: String) {
        send(buildJsonObject {
            put("type", "typing.stop")
            put("channelId", channelId)
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    fun setActiveChannel(channelId: String) {
        // The id is stored before the frame is queued, so a later reconnect re-emits it even if
        // this frame never leaves.
        currentActiveChannelId = channelId
        send(buildJsonObject {
            put("type", "set_active_channel")
            put("channelId", channelId)
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    fun clearActiveChannel() {
        // Clearing the id stops the reconnect handler from re-emitting a channel the UI has left.
        currentActiveChannelId = null
        send(buildJsonObject {
            put("type", "clear_active_channel")
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    fun syncMessages(channelId: String, lastMessageId: String) {
        send(buildJsonObject {
            put("type", "messages.sync")
            put("channelId", channelId)
            put("lastMessageId", lastMessageId)
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    /**
     * Send one `resume` frame listing conversations with their current `lastId`.
     * The server replies per channel with a `resume.batch` / `resume.complete` /
     * `resume.tooOld` frame which is routed through [handleIncomingMessage] as a
     * [WebSocketEvent].
     *
     * Entries with an empty channel ID or a `lastId` of 0 or less are dropped; when
     * nothing remains, no frame is sent.
     *
     * Frame shape: `{type:'resume', channels:[{channelId, lastId}, ...]}`
     */
    fun sendResume(cursors: List<Pair<String, Long>>) {
        // Drop zero/empty cursors client-side so we don't pollute the wire.
        val filtered = cursors.filter { (id, cursor) ->
            id.isNotEmpty() && cursor > 0L
        }
        if (filtered.isEmpty()) return
        send(buildJsonObject {
            put("type", "resume")
            putJsonArray("channels") {
                filtered.forEach { (conversationId, lastId) ->
                    add(buildJsonObject {
                        put("channelId", conversationId)
                        put("lastId", lastId)
                    })
                }
            }
        }.let { json.encodeToString(JsonObject.serializer(), it) })
    }

    private fun send(text: String) {
        // Always enqueue — the sender loop consumes from the channel and dispatches to
        // either the live session or the pendingMessages buffer.
        val offerResult = sendChannel.trySend(text)
        // With DROP_OLDEST, trySend on a full channel still succeeds by evicting the oldest unsent
        // frame. Only a closed channel, as left by destroy, fails here.
        if (offerResult.isClosed) {
            // Re-open the channel so future sends still work.
            sendChannel = Channel(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
            sendChannel.trySend(text)
        }
    }

    // ── Offline/reconnect message queue ────────────────────────────────

    internal suspend fun flushPendingMessages() {
        // The list is swapped out under the lock. Frames the sender loop appends during the flush
        // stay in pendingMessages and are neither lost nor sent twice.
        val copy = pendingMessagesMutex.withLock {
            val snapshot = pendingMessages.toList()
            pendingMessages.clear()
            snapshot
        }

        val retry = mutableListOf<PendingFrame>()
        for (frame in copy) {
            // session is re-read for each frame, because it can be cleared while this loop runs.
            // The remaining frames are then re-queued without a send attempt.
            val s = session
            if (s == null) {
                // Session dropped between iterations — re-queue remaining.
                retry.add(frame)
                continue
            }
            try {
                s.send(Frame.Text(frame.text))
            } catch (e: Exception) {
                val nextFailureCount = frame.failureCount + 1
                logError("flushPendingMessages: send failed (attempt=$nextFailureCount, id=${frame.trackingId}): ${e.message}")
                // With maxRetries = 5, a frame survives five failed flushes; the sixth failure
                // drops it and emits PendingFlushFailed.
                if (nextFailureCount > maxRetries) {
                    _events.emit(WebSocketEvent.PendingFlushFailed(frame.trackingId, e.message ?: "max retries exceeded"))
                } else {
                    retry.add(frame.copy(failureCount = nextFailureCount))
                }
            }
        }

        if (retry.isNotEmpty()) {
            pendingMessagesMutex.withLock {
                // Retried frames go in at index 0, ahead of anything queued during the flush, so
                // the original send order is kept.
                pendingMessages.addAll(0, retry)
            }
        }
    }

    /**
     * Extract a tracking ID (e.g. localId or messageId) from a queued raw JSON frame.
     * Used to identify failed messages for the [WebSocketEvent.PendingFlushFailed] event.
     */
    private fun extractTrackingId(text: String): String? {
        return try {
            val root = json.parseToJsonElement(text).jsonObject
            // messageId wins over localId. A frame with neither gets a null tracking id.
            root["messageId"]?.jsonPrimitive?.contentOrNull
                ?: root["localId"]?.jsonPrimitive?.contentOrNull
        } catch (_: Exception) {
            null
        }
    }

    // ── Logging ────────────────────────────────────────────────────────

    private fun logError(message: String) {
        kotlin.run { println("[WebSocketManager][ERROR] $message") }
    }

    /**
     * Debug logger for connect-flow diagnostics.
     */
    internal fun logDebug(message: String) {
        kotlin.run { println("[WebSocketManager] $message") }
    }

    /**
     * Full cleanup — cancel all coroutines and close connections.
     */
    fun destroy() {
        connectionJob?.cancel()
        connectionJob = null
        senderJob?.cancel()
        // senderJob is nulled so the next connect starts a sender on the fresh channel.
        senderJob = null
        session?.let { s ->
            try {
                scope.launch { s.close(CloseReason(CloseReason.Codes.NORMAL, "Client destroyed")) }
            } catch (_: Exception) {}
        }
        session = null
        _connectionState.value = ConnectionState.DISCONNECTED
        reconnectAttempt = 0
        currentActiveChannelId = null
        // Clearing the stamp means the first connect after destroy is not debounced.
        lastDialAttemptAtMs = 0L
        // Close the send channel so its consumer finishes, then open a fresh one.
        sendChannel.close()
        sendChannel = Channel(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        // Cancel and recreate scope so WebSocketManager can be reused after destroy.
        scopeJob.cancel()
        scopeJob = SupervisorJob()
        scope = CoroutineScope(scopeJob + Dispatchers.Default)
    }
}

/**
 * Wall-clock milliseconds since the Unix epoch; connect durations are differences of two calls.
 */
internal fun currentTimeMillis(): Long = Clock.System.now().toEpochMilliseconds()
