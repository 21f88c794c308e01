/*
 * Passes this client session to ConnectLoop with its epoch, dial start time and the auth-failure
 * flag that ConnectLoop sets.
 */
package app.websocket

import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import kotlin.jvm.internal.Ref

private suspend fun DefaultClientWebSocketSession.SessionBlock(
    client: WebSocketClient,
    epoch: Long,
    connectStartedAt: Long,
    authFailed: Ref.BooleanRef,
) {
    app.websocket.ConnectLoop(this, epoch, connectStartedAt, authFailed)
}
