package app.api

import app.player.support.HeartbeatAction
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.okhttp.OkHttpConfig
import io.ktor.client.plugins.websocket.WebSockets
import okhttp3.OkHttpClient

/**
 * Configuration blocks sharing one [OkHttpClient]. Mode 1 configures an HttpClient
 * (OkHttp engine plus WebSockets); the other modes make the client the engine's
 * preconfigured one.
 */
class HttpClientConfigurator(
    val okHttpClient: OkHttpClient,
    val mode: Int,
) : (Any?) -> Unit {
    /**
     * Each mode casts config to a fixed type, and a config of another type throws
     * ClassCastException.
     */
    override fun invoke(config: Any?) {
        when (mode) {
            0 -> (config as OkHttpConfig).preconfigured = okHttpClient
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val clientConfig = config as HttpClientConfig<OkHttpConfig>
                // The else branch handles mode 2, so the engine reuses the shared OkHttpClient in
                // the same way as mode 0.
                clientConfig.engine(HttpClientConfigurator(okHttpClient, 2))
                clientConfig.install(WebSockets, HeartbeatAction())
            }
            else -> (config as OkHttpConfig).preconfigured = okHttpClient
        }
    }
}
