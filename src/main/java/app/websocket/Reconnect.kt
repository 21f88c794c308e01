/*
 * Reconnects by running connectLoop again, the same path ConnectTask takes.
 */
package app.websocket

internal suspend fun WebSocketClient.Reconnect() {
    connectLoop()
}
