package com.midedor.shared.data.websocket

/**
 * State of the WebSocket connection as WebSocketManager reports it.
 */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
}
