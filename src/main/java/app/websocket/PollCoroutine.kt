/*
 * A coroutine body that only calls the owner's connect and ignores the supplied scope.
 */
package app.websocket

import kotlinx.coroutines.CoroutineScope

internal class PollCoroutine(private val owner: WebSocketManager) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        owner.connect()
    }
}
