/*
 * Passes the Ktor client session to a handler written against the plain WebSocketSession
 * interface.
 */
package com.midedor.shared.data.websocket

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.websocket.WebSocketSession

internal suspend fun DefaultClientWebSocketSession.runWebSocketHandler(
    handler: suspend (WebSocketSession) -> Unit,
) {
    handler(this)
}
