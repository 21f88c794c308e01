package com.midedor.shared.data.api

import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient

/**
 * Android: движок Ktor на заранее настроенном OkHttpClient.
 *
 * - pingInterval: пинг соединения раз в 15с.
 * - connectionPool: 5 соединений / 30с простоя.
 * - retryOnConnectionFailure: повтор при оборванном соединении.
 */
internal fun createApiHttpEngine(): HttpClientEngine {
    // Each call builds a new client with its own connection pool.
    val okHttp = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(5, 30, TimeUnit.SECONDS))
        .retryOnConnectionFailure(true)
        .build()
    // With preconfigured, Ktor uses this client as-is.
    return OkHttp.create { preconfigured = okHttp }
}
