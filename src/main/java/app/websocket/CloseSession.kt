/*
 * Closes a WebSocket session with a normal close code, ignoring any exception from the close.
 */
package app.websocket

import io.ktor.websocket.CloseReason
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close

private suspend fun CloseSession(sess: WebSocketSession) {
    try { sess.close(CloseReason(CloseReason.Codes.NORMAL, "Destroy")) }
    catch (_: Exception) {}
}
