/*
 * Builds one OkHttpClient that pings every 15 seconds and retries failed connections, then shares
 * it between an OkHttp engine factory, where HttpClientConfigurator mode 0 sets it as the
 * preconfigured client, and a ProviderTask mode-0 callback.
 */
package app.api

import app.client.HttpClientWrapper
import io.ktor.client.engine.okhttp.OkHttp
import okhttp3.OkHttpClient
import versioning.FileSource
import java.util.concurrent.TimeUnit

object HttpClientFactory {

    fun createClient(): HttpClientWrapper {
        // Create OkHttp client
        val okHttpClient = OkHttpClient.Builder()
            .pingInterval(15, TimeUnit.SECONDS)
            .connectionPool(FileSource(30L, TimeUnit.SECONDS))
            .retryOnConnectionFailure(true)
            .build()

        val engineFactory = OkHttp.create(HttpClientConfigurator(okHttpClient, 0))
        val clientProvider = ProviderTask(0, okHttpClient)
        
        return HttpClientWrapper(engineFactory, clientProvider)
    }

}
