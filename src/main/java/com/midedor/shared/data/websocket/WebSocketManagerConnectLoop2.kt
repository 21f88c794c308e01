/*
 * Handles a socket that opened for one connection epoch. If that epoch is still live, it publishes
 * the session and CONNECTED state, flushes queued frames, resends the active channel choice, then
 * reads frames until the socket ends. Auth rejection goes back to the caller through the shared
 * BooleanRef, set by a policy-violation close or an auth-failure text frame.
 */
package com.midedor.shared.data.websocket

import com.midedor.shared.data.network.AltPortStore
import com.midedor.shared.wire.ws.WebSocketEvent
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readReason
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Успешный `didOpen`: сессия, события и чтение входящих. */
internal suspend fun WebSocketManager.connectLoopSession(
    socket: WebSocketSession,
    myEpoch: Long,
    connectStartMs: Long,
    authRejected: Ref.BooleanRef,
) {
    // An attempt whose epoch was superseded returns before touching session, state or events,
    // leaving authRejected unchanged.
    if (!epochGate.isLive(myEpoch)) {
        logDebug(
            "connectLoop: stale didOpen epoch=$myEpoch current=${epochGate.current} — dropped",
        )
        return
    }
    val connectMs = currentTimeMillis() - connectStartMs
    onWsConnectMs?.invoke(connectMs, true)
    AltPortStore.noteSuccess()
    session = socket
    _connectionState.value = ConnectionState.CONNECTED
    // The backoff counter resets as soon as the socket opens, so the next failure waits from the
    // base delay again.
    reconnectAttempt = 0
    _events.emit(WebSocketEvent.Connected)
    flushPendingMessages()
    val channelId = currentActiveChannelId
    if (channelId != null) {
        val payload =
            buildJsonObject {
                put("type", "set_active_channel")
                put("channelId", channelId)
            }
        try {
            // Written straight to the socket rather than through sendChannel; a failure here is
            // ignored.
            socket.send(json.encodeToString(JsonObject.serializer(), payload))
        } catch (_: Exception) {
        }
    }
    for (frame in socket.incoming) {
        // Checked on every frame, so a newer attempt stops this reader at its next frame.
        if (!epochGate.isLive(myEpoch)) {
            logDebug(
                "connectLoop: stale frame epoch=$myEpoch current=${epochGate.current} — reader stops",
            )
            return
        }
        val text =
            when (frame) {
                is Frame.Text -> {
                    frame.readText()
                }

                is Frame.Close -> {
                    val code = frame.readReason()?.code?.toInt()
                    // A close with VIOLATED_POLICY (1008) counts as an auth rejection; other close
                    // codes just end reading.
                    if (code == CloseReason.Codes.VIOLATED_POLICY.code.toInt()) {
                        authRejected.element = true
                    }
                    null
                }

                else -> {
                    null
                }
            }
        if (text == null) continue
        if (isAuthFailureFrame(text)) {
            authRejected.element = true
            // Closing with a policy violation ends the incoming channel, so the loop finishes with
            // authRejected set.
            socket.close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "auth_failed"))
        } else {
            handleIncomingMessage(text)
        }
    }
}
