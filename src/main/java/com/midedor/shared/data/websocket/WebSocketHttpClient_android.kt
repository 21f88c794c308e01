package com.midedor.shared.data.websocket

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.websocket.WebSockets
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * Android: Ktor client with WebSockets on OkHttp. The pings are OkHttp protocol-level pings;
 * a perf listener factory set in [WsPerfListenerHolder] is attached when present.
 */
internal fun createWebSocketHttpClient(pingIntervalMs: Long): HttpClient {
    val builder = OkHttpClient.Builder()
        .pingInterval(pingIntervalMs, TimeUnit.MILLISECONDS)
    WsPerfListenerHolder.factory?.let { builder.eventListenerFactory(it) }
    val okHttp = builder.build()
    return HttpClient(OkHttp) {
        engine { preconfigured = okHttp }
        install(WebSockets)
    }
}
