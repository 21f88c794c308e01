/*
 * Holds one interval and applies it by kind: kind 0 stores it in a tag map, kind 1 compares it,
 * and any other kind, including the no-argument default of 8000 and kind 2, sets the WebSocket
 * ping interval.
 */
package app.player.support

import io.ktor.client.plugins.websocket.WebSockets
import app.chat.TagMap
import kotlin.Unit

class HeartbeatAction(val pingInterval: Long, val kind: Int) : Function1<Any?, Any?> {

    constructor() : this(8000L, 2)

    override fun invoke(p1: Any?): Any? {
        when (this.kind) {
            0 -> {
                val tagMap = p1 as TagMap
                tagMap.put(TagRepository.intervalKey, pingInterval)
                return null
            }
            1 -> {
                val lastPingTime = p1 as Long
                // For example, interval 40000 minus argument 5000 gives 35000, which returns true.
                return (pingInterval - lastPingTime) > 30000L
            }
            else -> {
                val config = p1 as WebSockets.Config
                config.pingInterval = pingInterval
                return Unit
            }
        }
    }
}
