/*
 * Under connectMutex, tears down the session and resets lastDialTimeMs, then publishes the
 * disconnected state and event.
 */
package app.websocket

import app.chat.ws.WsEvent
import kotlinx.coroutines.sync.withLock

internal suspend fun WebSocketClient.Disconnect() {
    connectMutex.withLock {
        tearDownSession()
        lastDialTimeMs = 0
        mutableState.value = ConnectionState.DISCONNECTED
        events.emit(WsEvent.Disconnected)
    }
}
