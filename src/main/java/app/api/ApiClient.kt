/*
 * Sets up two Ktor HTTP clients that share a base address, lenient JSON settings, cookie handling
 * and the same default headers. client also logs traffic. tokenClient adds timeouts and an
 * HttpSend interceptor, which init registers. Both take their engines from HttpClientFactory.
 * hasAccessToken checks the preferences behind tokenStorage for a stored access token.
 */
package app.api

import R6.b_2
import R6.c_2
import app.cache.queries.ModuleLambda
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.plugin
import io.ktor.client.request.headers
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import tokenstorage.TokenStorage
import tokenstorage.TokenStorage2

class ApiClient(
    val tokenStorage: TokenStorage2,
    val callback: ModuleLambda,
) {
    // Base URL of the backend
    val baseUrl: String = "https://backend.example"
    private val debug = true
    private val appVersion = "1.0.211 (build 237)"

    /**
     * Unknown response fields are skipped. A null or unknown enum value for a non-null field that
     * has a default falls back to that default. Properties left at their default are still sent.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
        coerceInputValues = true
        encodeDefaults = true
    }

    private val engine = HttpClientFactory.createClient()

    // Main HTTP client
    val client = HttpClient(engine.p as HttpClientEngine) {
        install(ContentNegotiation) {
            json(json)
        }

        install(HttpCookies) // Auto-manage cookies

        install(Logging) {
            // Because debug is fixed at true, requests and responses are logged in full, bodies
            // included; HEADERS would log only headers.
            level = if (debug) LogLevel.ALL else LogLevel.HEADERS
        }

        // Every request from this client goes to baseUrl and carries the JSON content type plus the
        // app version and platform headers.
        defaultRequest {
            url(baseUrl)
            headers {
                append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                append(HttpHeaders.Accept, ContentType.Application.Json.toString())
                append("x-app-version", appVersion)
                append("x-app-platform", "android")
            }
        }
    }

    private val refreshMutex: b_2 = c_2.a()

    internal val pendingRequests = ArrayList<HttpRequestDeserializer>()

    // Token client without auth header
    private val tokenEngine = HttpClientFactory.createClient()

    internal val tokenClient = HttpClient(tokenEngine.p as HttpClientEngine) {
        install(ContentNegotiation) {
            // Same settings as json above, built as a separate instance for this client.
            json(Json {
                ignoreUnknownKeys = true
                prettyPrint = false
                coerceInputValues = true
                encodeDefaults = true
            })
        }

        install(HttpCookies) // Auto-manage cookies automatically

        install(HttpTimeout) {
            // A whole call may take up to 45 s. Connecting, and waiting between socket packets,
            // may each take up to 60 s.
            requestTimeoutMillis = 45000
            connectTimeoutMillis = 60000
            socketTimeoutMillis = 60000
        }

        defaultRequest {
            url(baseUrl)
            headers {
                append(HttpHeaders.ContentType, ContentType.Application.Json.toString())
                append(HttpHeaders.Accept, ContentType.Application.Json.toString())
                append("x-app-version", appVersion)
                append("x-app-platform", "android")
            }
        }
    }
    init {
        // HttpSend lets the interceptor see every send of a call. This one passes each request
        // unchanged to execute.
        this.tokenClient.plugin(HttpSend).intercept { request ->
            execute(request)
        }
    }
    suspend fun hasAccessToken(): Boolean {
        // Reads the stored access token straight from the preferences
        val prefs = (tokenStorage as TokenStorage).getPrefs()
        // Only presence is checked, so an empty stored string still gives true.
        return prefs.getString("access_token", null) != null
    }
}
