/*
 * Periodically sends a JSON ping over one WebSocket session as a coroutine body, and stops once
 * the owner's session epoch no longer treats sessionId as current. Each round waits
 * connectTimeoutMillis, checks the epoch again, records the send time on the owner, and puts that
 * same time inside the payload.
 */
package app.websocket

import app.setup.DelayHelper
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class PingSender(
    private val owner: WebSocketManager,
    private val sessionId: Long,
    private val session: WebSocketSession,
) : suspend (CoroutineScope) -> Unit {
    // Sends a ping after every interval for as long as this session is still the current one
    override suspend fun invoke(scope: CoroutineScope) {
        val wm = owner

        while (wm.sessionEpoch.isCurrent(sessionId)) {
            DelayHelper.delay(wm.connectTimeoutMillis)
            // The check runs again after the wait because the session may have been replaced in
            // the meantime; without it, one ping would go to a stale session.
            if (!wm.sessionEpoch.isCurrent(sessionId)) break
            wm.lastPingTimeMillis = ForwardAction.nowMillis()
            val pingMessage = buildJsonObject {
                put("type", "ping")
                put(
                    "data",
                    buildJsonObject {
                        put("t", wm.lastPingTimeMillis)
                    },
                )
            }
            @Suppress("SwallowedException")
            try {
                val encoded = wm.json.encodeToString(JsonObject.serializer(), pingMessage)
                session.send(encoded)
            } catch (e: Exception) {
                // Silently ignore send exceptions on ping
            }
        }
    }
}
