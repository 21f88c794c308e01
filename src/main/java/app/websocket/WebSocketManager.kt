/*
 * Keeps one WebSocket connection to a chat server running, turns its incoming text frames into
 * WsEvent values on a shared flow, and publishes connection progress as a state flow. start or
 * connect launches a single reconnect loop. Each pass reads the access token, dials through
 * WebSocketConnector and reads frames until the session closes. It then either refreshes the token
 * after an auth rejection or waits an exponential backoff before dialing again. Outgoing frames
 * pass from a bounded outbox channel through one flush job into a pending list, which is sent
 * whenever a session is attached. A session epoch, bumped under connectMutex, makes stale sessions
 * and loops stop without driving reconnects.
 */
package app.websocket

import auth.SharedPrefsTokenStorage
import tokenstorage.TokenStorage
import endpoint.WsEndpoint
import event.WsEvent
import http.SharedHttpClient
import network.HttpEventListeners
import protocol.WireEventMapper
import transport.WebSocketConnector
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readText
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient

/**
 * refreshToken is called only after a rejected session; returning false or throwing ends the loop
 * with AuthFailed. onWsConnectMs is called only when a dial throws, with success false and the
 * milliseconds since the dial started.
 */
class WebSocketManager(
    private val tokenStorage: TokenStorage,
    private val json: Json,
    private val refreshToken: suspend () -> Boolean,
    private val onWsConnectMs: (suspend (elapsedMs: Long, success: Boolean) -> Unit)? = null,
    /** Вызывается, когда планируется переподключение. */
    private val onReconnectScheduled: (() -> Unit)? = null,
    /**
     * Вызывается при получении pong от сервера.
     * Параметр: pongLatencyMs.
     */
    private val onPong: (suspend (pongLatencyMs: Long) -> Unit)? = null
) {

    // ─── URL сервера ─────────────────────────────────────────────────────────
    private val wsUrl = "wss://chat.example/ws"

    /**
     * With replay 0, events emitted while nobody collects are dropped. The 64 extra slots let emit
     * return without suspending until a slow collector falls 64 events behind.
     */
    val events = MutableSharedFlow<WsEvent>(extraBufferCapacity = 64)
    val eventFlow: SharedFlow<WsEvent> = events.asSharedFlow()

    /**
     * Each loop pass sets CONNECTING. A current session's end sets DISCONNECTED, backoff sets
     * RECONNECTING, and missing token, failed refresh or disconnect leave DISCONNECTED.
     */
    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    // ─── Jobs / Session ──────────────────────────────────────────────────────
    private var loopJob: Job? = null         // single reconnect loop (coalesces)
    /**
     * Set only by a handler whose epoch is still current; flushPendingMessages reads it per
     * message, and null means frames stay pending.
     */
    private var session: WebSocketSession? = null
    /**
     * Incremented by every loop pass and every teardown; an epoch captured at dial time is checked
     * with isCurrent to decide whether that session may attach or trigger a reconnect.
     */
    private val sessionEpoch = SessionEpoch()

    // ─── Исходящая очередь ───────────────────────────────────────────────────
    // DROP_OLDEST: при переполнении буфера старые фреймы отбрасываются молча,
    // новые встают вперёд — не блокируем UI корутину.
    private var outbox = Channel<String>(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * The single consumer of outbox; ensureFlushJob starts it only when no active one exists.
     */
    private var flushJob: Job? = null

    private val pingIntervalMillis = 20_000L

    /**
     * Read here only as the fallback send time for a pong without data.t; 0 means no latency is
     * computed from it.
     */
    @Volatile internal var lastPingTimeMillis: Long = 0L

    /**
     * 0 means no dial since construction or disconnect, which lets the next connect skip the
     * debounce check.
     */
    @Volatile private var lastDialTimeMillis: Long = 0L

    /**
     * Example: last dial at 10_000 ms and connect at 15_000 ms gives elapsed 5_000 < 8_000, so
     * connect returns without dialing.
     */
    private val debounceMillis = 8000L

    /**
     * Guarded by flushMutex; kept in send order, with messages to retry put back at the front.
     */
    private val pendingMessages = ArrayList<PendingMessage>()
    private val flushMutex = Mutex()


    /**
     * Replaced by disconnect, since a cancelled scope cannot launch the coroutines a later start
     * needs.
     */
    private var supervisorJob = SupervisorJob()
    private var scope = CoroutineScope(supervisorJob + Dispatchers.Default)

    @Volatile
    private var activeChannelId: String? = null
    /**
     * A message is dropped with SendFailed on its sixth failed send, because the check is
     * nextFailureCount > 5.
     */
    private val maxSendRetries = 5
    private val ackTimeoutMillis = 5000L

    /**
     * Reset to 0 when a session attaches and by disconnect, so backoff grows only across
     * consecutive failed passes.
     */
    private var reconnectAttempts = 0
    /**
     * Delay is 1_000 * 2^min(attempts, 5) capped here: attempts 1 gives 2_000, 4 gives 16_000, and
     * 5 or more gives 32_000, cut to 30_000.
     */
    private val maxBackoffMillis = 30_000L
    private val baseBackoffMillis = 1_000L

    /**
     * OkHttp sends WebSocket ping frames every 8 s on this client. The built OkHttpClient is also
     * stored in SharedHttpClient.client before Ktor wraps it with the WebSockets plugin.
     */
    internal val httpClient: HttpClient = run {
        val builder = OkHttpClient.Builder()
        builder.pingInterval(8000L, TimeUnit.MILLISECONDS)
        HttpEventListeners.factory?.let { builder.eventListenerFactory(it) }
        val client = builder.build()
        SharedHttpClient.client = client
        HttpClient(OkHttp) {
            engine { preconfigured = client }
            install(WebSockets)
        }
    }

    /** Transport layer that dials the server and runs the session handler. */
    private val connector = WebSocketConnector(this)

    /**
     * Fire-and-forget; connect's coalescing and debounce still decide whether a dial happens.
     */
    fun start() {
        scope.launch { connect() }
    }

    /**
     * Non-suspending reset that cancels the loop and flush jobs and clears state so a later start
     * dials at once.
     */
    fun disconnect() {
        loopJob?.cancel()
        loopJob = null
        flushJob?.cancel()
        flushJob = null
        val s = session
        session = null
        if (s != null) {
            try {
                scope.launch { s.close() }
            } catch (_: Exception) {}
        }
        _connectionState.value = ConnectionState.DISCONNECTED
        reconnectAttempts = 0
        activeChannelId = null
        lastDialTimeMillis = 0L
        outbox.close()
        // Frames enqueued after this go to a fresh, open channel.
        outbox = Channel(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
        // Cancels any coroutine still running in the old scope, then builds a new scope for later
        // start calls.
        supervisorJob.cancel()
        supervisorJob = SupervisorJob()
        scope = CoroutineScope(supervisorJob + Dispatchers.Default)
    }

    /**
     * Notify the server which channel (direct chat) the user is currently viewing.
     * Pair with [clearActiveChannel].
     */
    fun setActiveChannel(channelId: String) {
        // The frame is only queued; it reaches the server once the flush job runs and a session is
        // attached.
        activeChannelId = channelId
        val payload = buildJsonObject {
            put("type", "set_active_channel")
            put("channelId", channelId)
        }
        enqueueFrame(json.encodeToString(payload))
    }

    /**
     * Clear the active chat context on the server.
     */
    fun clearActiveChannel() {
        activeChannelId = null
        val payload = buildJsonObject {
            put("type", "clear_active_channel")
        }
        enqueueFrame(json.encodeToString(payload))
    }

    /**
     * With DROP_OLDEST, trySend never fails for a full buffer, only for a closed channel. A 65th
     * unread frame evicts the oldest one.
     */
    private fun enqueueFrame(text: String) {
        // A closed outbox (after disconnect) is replaced so the frame is not lost.
        if (outbox.trySend(text).isClosed) {
            outbox = Channel(capacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)
            outbox.trySend(text)
        }
    }

    /** Ensure flush loop is running. */
    private fun ensureFlushJob() {
        // Prevents two consumers from splitting frames out of the same outbox.
        if (flushJob?.isActive == true) return
        flushJob = scope.launch {
            for (text in outbox) {
                flushMutex.withLock {
                    // Each frame starts with failureCount 0 and a tracking id taken from its
                    // messageId or localId.
                    pendingMessages.add(PendingMessage(text, extractMessageId(text), 0))
                }
                // Tries the whole pending list on each new frame; with no session every message
                // stays queued.
                flushPendingMessages()
            }
        }
    }

    suspend fun connect() {
        // There are three outcomes: an active loop is kept (coalesced), a dial within 8 s is
        // skipped (debounced), or the old session is torn down and a new loop started.
        connectMutex.withLock {
            if (loopJob?.isActive == true) {
                logInfo("connect: loop already active — coalesced")
                return
            }
            val now = nowMillis()
            val elapsed = now - lastDialTimeMillis
            if (lastDialTimeMillis != 0L && elapsed < debounceMillis) {
                logInfo("connect: debounced (last dial ${elapsed}ms ago < ${debounceMillis}ms)")
                return
            }
            // Runs while connectMutex is held, so the epoch bump and the join on the old loop
            // cannot interleave with a loop pass taking its epoch.
            tearDownSession()
            loopJob = scope.launch { connectLoop() }
            ensureFlushJob()
        }
    }

    /** Runs until the scope is cancelled, no token is available or a token refresh fails. */
    private suspend fun connectLoop() {
        // Each pass is one dial; the loop leaves through return on terminal cases or through
        // cancellation.
        while (coroutineContext.isActive) {
            val epoch = connectMutex.withLock {
                sessionEpoch.current += 1
                sessionEpoch.current
            }
            _connectionState.value = ConnectionState.CONNECTING

            // A missing token ends the loop with an AUTH error and no retry.
            val token = (tokenStorage as SharedPrefsTokenStorage).prefs().getString("access_token", null)
            if (token == null) {
                _connectionState.value = ConnectionState.DISCONNECTED
                events.emit(WsEvent.Error("AUTH", "No access token available"))
                return
            }

            var authRejected = false
            val dialStartedAt = nowMillis()
            // Recorded when the dial starts, so the connect debounce counts from dial start, not
            // from session end.
            lastDialTimeMillis = dialStartedAt

            // Resolved on every pass, so a change of WsEndpoint.mode takes effect on the next
            // dial.
            val effectiveUrl = WsEndpoint.resolveUrl(WsEndpoint.mode, wsUrl)

            try {
                connector.connect(effectiveUrl, token) { ws ->
                    if (sessionEpoch.isCurrent(epoch)) {
                        // A stale handler skips all of this, so its socket never becomes the
                        // session.
                        session = ws
                        reconnectAttempts = 0
                        ensureFlushJob()
                        // Sends frames that piled up while no session was attached.
                        flushPendingMessages()
                        // Ends when the incoming channel closes; frames other than text are
                        // ignored.
                        for (frame in ws.incoming) {
                            if (frame is Frame.Text) handleIncoming(frame.readText())
                        }
                        // 1008 (policy violation) is how the server rejects a token
                        if (ws.closeReason.await()?.code == CloseReason.Codes.VIOLATED_POLICY.code) {
                            authRejected = true
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation stops the loop instead of being treated as a failed
                // dial.
                throw e
            } catch (e: Exception) {
                val msg = e.message?.lowercase(Locale.ROOT) ?: ""
                // Example: the message "Token expired" lowercases to contain "token", so the pass
                // is handled as an auth rejection.
                if ("token" in msg || "auth" in msg || "expired" in msg || "1008" in msg) {
                    authRejected = true
                }
                try {
                    // Errors from the timing callback are swallowed so they cannot break the loop.
                    onWsConnectMs?.invoke(nowMillis() - dialStartedAt, false)
                } catch (_: Exception) {}
                // Only the exception type is reported — no message
                if (!authRejected) {
                    // simpleName is null for anonymous classes, hence the fallback label.
                    val exceptionType = e::class.simpleName ?: "ws_transport_fail"
                    WsEndpoint.reportFailure(exceptionType)
                }
            }

            // A stale epoch or a cancelled coroutine ends this loop without a reconnect, leaving
            // that to the newer session.
            if (!onSessionEnded(epoch) || !coroutineContext.isActive) return

            if (authRejected) {
                logError("connectLoop: auth rejected — attempting token refresh")
                val refreshed = try {
                    refreshToken()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    false
                }
                if (!refreshed) {
                    // Terminal auth failure: stop until UI flow triggers retry.
                    logError("connectLoop: refresh failed — emitting AuthFailed and stopping")
                    _connectionState.value = ConnectionState.DISCONNECTED
                    events.emit(WsEvent.AuthFailed)
                    return
                }
                // After a successful refresh the loop waits a backoff delay before it redials.
                reconnectAttempts++
                authRejected = false
                // Example: the first refresh after a working session makes attempts 1, so the wait
                // is 2_000 ms.
                delay((baseBackoffMillis * (1L shl minOf(reconnectAttempts, 5))).coerceAtMost(maxBackoffMillis))
                continue
            }

            // Example: the third failed pass in a row makes attempts 3, giving 8_000 ms.
            reconnectAttempts++
            val backoffBase = baseBackoffMillis * (1L shl minOf(reconnectAttempts, 5))
            val backoffMs = backoffBase.coerceAtMost(maxBackoffMillis)
            // Fire the reconnect hook before the wait so the caller can probe network state.
            onReconnectScheduled?.invoke()
            // Reconnecting is emitted before RECONNECTING is set; the next pass changes the state
            // to CONNECTING.
            events.emit(WsEvent.Reconnecting)
            _connectionState.value = ConnectionState.RECONNECTING
            delay(backoffMs)
        }
    }

    /** Serialises connect() calls to prevent simultaneous entry; also guards the session epoch. */
    private val connectMutex = Mutex()

    /** Bumps the session epoch, cancels the loop, closes the current session and waits for the loop. */
    private suspend fun tearDownSession() {
        // Connect calls this with connectMutex held, so the bump is serialised with loop passes.
        sessionEpoch.current += 1
        val job = loopJob
        loopJob = null
        job?.cancel()
        val s = session
        session = null
        if (s != null) {
            try {
                s.close(
                    CloseReason(
                        code = CloseReason.Codes.NORMAL,
                        message = "Reconnect teardown"
                    )
                )
            } catch (_: Exception) {}
        }
        // Waits for the cancelled loop to finish so two loops never run at once.
        job?.join()
    }

    /**
     * Called by [connectLoop] when the active session ends.
     *
     * Epoch-guarded: if [epoch] is stale (a newer session has already started), the call is
     * a no-op and the caller must NOT drive reconnect logic. Returns `true` if the epoch was
     * current and session state was updated; `false` for stale epochs.
     */
    internal suspend fun onSessionEnded(epoch: Long): Boolean {
        if (!sessionEpoch.isCurrent(epoch)) {
            logInfo("onSessionEnded: stale epoch=$epoch current=${sessionEpoch.current} — dropped")
            return false
        }
        // Clearing the session makes later flushes keep frames pending until a new session
        // attaches.
        session = null
        _connectionState.value = ConnectionState.DISCONNECTED
        events.emit(WsEvent.Disconnected)
        return true
    }

    /** Flush pending messages queue */
    private suspend fun flushPendingMessages() {
        // Takes a snapshot under the lock and sends outside it, so the flush job can still add
        // frames during slow sends.
        val toSend = flushMutex.withLock {
            val copy = ArrayList(pendingMessages)
            pendingMessages.clear()
            copy
        }

        val remaining = mutableListOf<PendingMessage>()
        for (msg in toSend) {
            // Read per message, so if the session ends mid-flush the rest stay pending.
            val s = session
            if (s == null) {
                remaining.add(msg)
                continue
            }
            try {
                s.send(Frame.Text(msg.text))
            } catch (e: Exception) {
                val nextFailureCount = msg.failureCount + 1
                logError("flushPendingMessages: send failed (attempt=$nextFailureCount, id=${msg.trackingId}): ${e.message}")
                if (nextFailureCount > maxSendRetries) {
                    events.emit(WsEvent.SendFailed(msg.trackingId, e.message ?: "max retries exceeded"))
                } else {
                    remaining.add(msg.copy(failureCount = nextFailureCount))
                }
            }
        }

        if (remaining.isNotEmpty()) {
            flushMutex.withLock {
                // Inserting at index 0 keeps retried messages ahead of ones that were added during
                // this flush.
                pendingMessages.addAll(0, remaining)
            }
        }
    }

    /**
     * Handle incoming frame text.
     * In-band JSON pong frames are intercepted before typed deserialization.
     * On pong: measure RTT and report it via [onPong].
     */
    private suspend fun handleIncoming(text: String) {
        // Fast path: in-band pong — not a WireMessage, bypass typed deserialization.
        if (onPong != null && "\"pong\"" in text) {
            // Taken before parsing so JSON decoding time does not add to the measured latency.
            val t1 = nowMillis()
            val lastPing = lastPingTimeMillis
            val pongLatencyMs: Long? = try {
                val obj = json.parseToJsonElement(text).jsonObject
                val type = obj["type"]?.jsonPrimitive?.contentOrNull
                if (type == "pong") {
                    val dataTs = obj["data"]?.jsonObject
                        ?.get("t")?.jsonPrimitive?.longOrNull
                        ?: lastPing
                    // Example: data.t = 1_000 and arrival at 1_180 give 180 ms. A send time of 0
                    // or less gives null, and the frame falls through to typed decoding.
                    if (dataTs > 0L) t1 - dataTs else null
                } else null
            } catch (_: Exception) { null }

            if (pongLatencyMs != null) {
                // Values outside 0 to 600_000 ms are not reported, yet the frame is still treated
                // as a pong and consumed.
                if (pongLatencyMs in 0..600_000) {
                    onPong.invoke(pongLatencyMs)
                }
                return
            }
        }

        // Normal path: typed deserialization
        try {
            val msg = json.decodeFromString<WireMessage>(text)
            // A null result from the mapper means the frame yields no event and is ignored.
            val event = WireEventMapper.toEvent(json, msg, text) ?: return
            events.emit(event)
        } catch (e: Exception) {
            // A parse failure becomes a PARSE error event; the read loop keeps going.
            events.emit(WsEvent.Error("PARSE", "Failed to parse: ${e.message}"))
        }
    }

    /** Extract messageId (or localId) from a frame */
    private fun extractMessageId(text: String): String? {
        // Returns null for text that is not a JSON object; messageId wins over localId when both
        // are present.
        return try {
            val obj = json.parseToJsonElement(text).jsonObject
            obj["messageId"]?.jsonPrimitive?.contentOrNull
                ?: obj["localId"]?.jsonPrimitive?.contentOrNull
        } catch (_: Exception) {
            null
        }
    }

}

/**
 * Both helpers write to standard output with a fixed tag.
 */
private fun logInfo(msg: String) {
    println("[WebSocketManager] $msg")
}
private fun logError(msg: String) {
    println("[WebSocketManager][ERROR] $msg")
}
