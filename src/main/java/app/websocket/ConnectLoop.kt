package app.websocket

import app.backoff.AppConstants
import app.chat.ws.WsEvent
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readReason
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Runs one opened session: marks it connected, reads frames until the channel closes, then updates
 * the backoff counters. The caller reads authFailed after this returns.
 */
internal suspend fun WebSocketClient.ConnectLoop(
    session: WebSocketSession,
    epoch: Long,
    connectStartedAt: Long,
    authFailed: Ref.BooleanRef,
) {
    // Drop this session if a newer connection epoch has started, before
    // touching any shared state.
    if (!sessionEpoch.isCurrent(epoch)) {
        logInfo(
            "connectLoop: stale didOpen epoch=$epoch current=${sessionEpoch.get()} — dropped",
        )
        return
    }
    val connectDurationMs = nowMs() - connectStartedAt
    // Reports how long the dial took, measured from connectStartedAt.
    onWsConnectMs?.invoke(connectDurationMs, true)

    // Session duration is measured from here for the success/failure
    // decision after the reader loop ends.
    val sessionStartMs = nowMs()
    this.session = session
    mutableState.value = ConnectionState.CONNECTED
    events.emit(WsEvent.Connected)
    flushPendingMessages()

    // The active channel is re-sent on every new session. A send failure is ignored so the reader
    // loop still starts.
    activeChannelId?.let { chId ->
        try {
            val msg = buildJsonObject {
                put("type", "set_active_channel")
                put("channelId", chId)
            }
            session.send(json.encodeToString(msg))
        } catch (e: Exception) {
        }
    }

    // Ping sender runs only when a pong handler is set; it is cancelled
    // when the reader loop ends.
    val pingJob = if (onPong != null) {
        session.launch { PingSender(epoch, session) }
    } else null

    // Ends when the incoming channel closes, which also happens after this client closes the
    // session on auth failure.
    for (frame in session.incoming) {
        // Stop reading once a newer connection epoch has started.
        if (!sessionEpoch.isCurrent(epoch)) {
            logInfo(
                "connectLoop: stale frame epoch=$epoch current=${sessionEpoch.get()} — reader stops",
            )
            pingJob?.cancel()
            break
        }
        when (frame) {
            is Frame.Text -> {
                val text = frame.readText()
                // Any parse or shape error counts as not an auth failure, so the text still goes
                // to handleIncoming.
                val isAuthFailed = try {
                    val jsonObj = json.parseToJsonElement(text).jsonObject
                    val type = jsonObj["type"]?.jsonPrimitive?.contentOrNull
                    when (type) {
                        "auth_failed", "auth_fail" -> true
                        "error" -> {
                            val data = jsonObj["data"]?.jsonObject
                            val code = data?.get("code")?.jsonPrimitive?.contentOrNull
                            // Only these three spellings mark an auth failure; any other error
                            // code goes to normal dispatch.
                            code == "AUTH_FAIL" || code == "auth_fail" || code == "AUTH_FAILED"
                        }
                        else -> false
                    }
                } catch (_: Exception) { false }

                if (isAuthFailed) {
                    authFailed.element = true
                    session.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "auth_failed"))
                } else {
                    // Every other message goes through the shared dispatch.
                    handleIncoming(text)
                }
            }
            is Frame.Close -> {
                val reason = frame.readReason()
                // A policy-violation close from the server counts as an auth failure. It is the
                // same code this client sends when it closes on auth_failed.
                if (reason?.code == CloseReason.Codes.VIOLATED_POLICY.code) {
                    authFailed.element = true
                }
            }
            else -> {}
        }
    }
    pingJob?.cancel()

    // Backoff bookkeeping after the session has closed.
    val sessionDurationMs = nowMs() - sessionStartMs
    // Auth failure is checked first, so even a long session touches no counters.
    when {
        authFailed.element -> {
            // No backoff bookkeeping on auth failure.
        }
        // With ackTimeoutMs of 5000, a 7000 ms session resets the counters and a 3000 ms one is
        // noted as a failure.
        sessionDurationMs >= ackTimeoutMs -> {
            // Session lasted at least the ACK window: reset the backoff counters.
            AppConstants.consecutiveFailures = 0
            AppConstants.failureCount = 0
            AppConstants.isBackingOff = false
            reconnectAttempts = 0
            logInfo("connectLoop: session ok (${sessionDurationMs}ms) → noteSuccess, backoff reset")
        }
        else -> {
            // Flash disconnect: counted as a failure.
            logInfo("connectLoop: flash session (${sessionDurationMs}ms < ${ackTimeoutMs}ms) → noteFailure, skip noteSuccess")
            AppConstants.noteFailure("flash_session")
        }
    }
}
