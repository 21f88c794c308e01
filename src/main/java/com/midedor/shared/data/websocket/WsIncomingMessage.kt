package com.midedor.shared.data.websocket

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Raw envelope frame received over WebSocket.
 * Keeps [data] as an untyped [JsonElement].
 */
@Serializable
data class WsIncomingMessage(
    val type: String,
    val data: JsonElement? = null
)
