package com.midedor.shared.data.websocket

import io.ktor.websocket.WebSocketSession

/**
 * WebSocket-коннектор. Открывает соединение по [url] с токеном
 * [bearerToken] и передаёт управление [handler]-у.
 */
interface WsConnector {
    suspend fun open(
        url: String,
        bearerToken: String,
        handler: suspend (WebSocketSession) -> Unit,
    )
}
