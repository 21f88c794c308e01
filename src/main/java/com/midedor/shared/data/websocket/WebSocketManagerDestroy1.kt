package com.midedor.shared.data.websocket

import io.ktor.websocket.CloseReason
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import kotlinx.coroutines.CoroutineScope

/**
 * Tries to send a normal close frame; any failure is ignored.
 */
internal suspend fun CoroutineScope.closeSession(session: WebSocketSession) {
    try {
        // NORMAL is close code 1000; "Destroy" is sent as the reason text.
        session.close(CloseReason(CloseReason.Codes.NORMAL, "Destroy"))
    } catch (_: Exception) {
    }
}
