/*
 * Builds the app's two Ktor HTTP clients from one shared Json setup and a base URL resolved
 * through AltPortStore, and turns server error bodies into user-facing messages. refreshHttpClient
 * is bare, with no auth and no status checks. httpClient layers bearer auth, status validation,
 * logging, long timeouts, WebSockets and network diagnostics. On a main-client request, the
 * HttpSend interceptor stamps the start time, the response validator turns error statuses into
 * exceptions, and ResponseObserver reports the duration. Token refresh goes through AuthApi(this)
 * and counts failures in a timestamp list guarded by refreshThrottleMutex, so concurrent refreshes
 * share one rejection count.
 */
package com.midedor.shared.data.api

import com.midedor.shared.data.network.AltPortStore
import com.midedor.shared.data.storage.TokenStorage
import com.midedor.shared.domain.model.AuthFailureReason
import com.midedor.shared.domain.model.FeedAccessDeniedException
import com.midedor.shared.monitoring.NetworkDiagSink
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.auth.Auth
import io.ktor.client.plugins.auth.authProviders
import io.ktor.client.plugins.auth.providers.BearerAuthProvider
import io.ktor.client.plugins.auth.providers.BearerTokens
import io.ktor.client.plugins.auth.providers.bearer
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.DEFAULT
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.plugins.plugin
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.Url
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class ApiClient(
    private val baseUrl: String,
    internal val tokenStorage: TokenStorage,
    private val enableLogging: Boolean = true,
    internal val onAuthFailure: ((AuthFailureReason) -> Unit)? = null,
    private val appVersion: String = ""
) {
    /**
     * Unknown response fields are ignored, and invalid or null values for fields that have
     * defaults fall back to those defaults; encodeDefaults also sends default-valued fields in
     * request bodies.
     */
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = true
        prettyPrint = false
        coerceInputValues = true
    }

    /**
     * Client for token refresh — no Auth plugin, no response validator.
     */
    val refreshHttpClient = HttpClient(createApiHttpEngine()) {
        install(ContentNegotiation) {
            json(this@ApiClient.json)
        }
        install(HttpTimeout) {
            // These limits are much shorter than the main client's 600 s request and socket
            // timeouts.
            requestTimeoutMillis = 15_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 30_000
        }
        defaultRequest {
            // The URL comes from AltPortStore, so a port change applies to later requests without
            // rebuilding the client.
            url(resolvedBaseUrl())
            contentType(ContentType.Application.Json)
            // With the default empty appVersion, neither the version header nor the platform
            // header is sent.
            if (appVersion.isNotEmpty()) {
                header("X-App-Version", appVersion)
                header("X-Platform", "android")
            }
        }
        // Non-2xx responses come back as normal responses, so callers must check the status
        // themselves.
        expectSuccess = false
    }

    /**
     * Throttles refresh token attempts to prevent infinite loop.
     */
    private val refreshThrottleMutex = Mutex()
    /**
     * Holds the epoch milliseconds of recent refresh rejections; it is read and changed only under
     * refreshThrottleMutex.
     */
    internal val recentRefreshRejectionTimestamps = mutableListOf<Long>()

    /**
     * Returns the base URL as resolved by [AltPortStore].
     */
    private fun resolvedBaseUrl(): String {
        return AltPortStore.baseUrlFor(baseUrl)
    }

    /**
     * Properties initialise in declaration order, and the config block reads json during
     * construction, so this must stay below json.
     */
    val httpClient = buildHttpClient()

    private fun buildHttpClient() = HttpClient(createApiHttpEngine()) {
        install(ContentNegotiation) {
            json(this@ApiClient.json)
        }

        HttpResponseValidator {
            validateResponse { response ->
                val statusCode = response.status.value
                // A 409 whose WWW-Authenticate contains invalid_token, for example Bearer
                // error="invalid_token", is exempt from the checks below, like 401.
                val isClaimRefresh = statusCode == 409 &&
                    response.headers["WWW-Authenticate"]?.lowercase()?.contains("invalid_token") == true
                // 401 is left to the Auth plugin's refresh flow, and every other status of 400 or
                // above becomes an exception.
                if (statusCode >= 400 && statusCode != 401 && !isClaimRefresh) {
                    // If the body can't be read, it becomes "", so the message falls back to
                    // "Error <status>".
                    val body = try { response.bodyAsText() } catch (_: Exception) { "" }
                    if (statusCode == 403) {
                        val errorCode = try {
                            // Uses the default Json, not the lenient instance; a non-object body
                            // or a missing or non-primitive code yields null.
                            Json.parseToJsonElement(body)
                                .let { root ->
                                    (root as? JsonObject)?.get("code")
                                        ?.let { (it as? JsonPrimitive)?.content }
                                }
                        } catch (_: Exception) { null }
                        if (errorCode == "FEED_ACCESS_DENIED") {
                            throw FeedAccessDeniedException()
                        }
                    }
                    // For example, 503 with {"message":"x"} throws TransientServerException(503,
                    // "x"), while 404 with an empty body throws Exception("Error 404").
                    val errorMsg = extractErrorMessage(body) ?: "Error $statusCode"
                    if (statusCode >= 500) throw TransientServerException(statusCode, errorMsg)
                    throw Exception(errorMsg)
                }
            }
        }

        install(Auth) {
            bearer {
                loadTokens {
                    val access = tokenStorage.getAccessToken()
                    val refresh = tokenStorage.getRefreshToken()
                    // Tokens are offered only when both the access and refresh tokens are stored;
                    // otherwise the plugin has no tokens to send.
                    if (access != null && refresh != null) BearerTokens(access, refresh) else null
                }
                refreshTokens {
                    // A missing header is passed as "" to fromWwwAuthenticate.
                    val reason = AuthFailureReason.fromWwwAuthenticate(response.headers["WWW-Authenticate"] ?: "")
                    // Reasons that require logout clear storage and notify at once, without
                    // touching the rejection count.
                    if (reason.shouldLogout) {
                        tokenStorage.clearAll()
                        onAuthFailure?.invoke(reason)
                        return@refreshTokens null
                    }

                    // Throttle: stop retrying after 10 rejections in 30s window
                    val shouldAbort = refreshThrottleMutex.withLock {
                        val now = Clock.System.now().toEpochMilliseconds()
                        // Drops entries older than 30,000 ms. For example, with ten rejections at
                        // 0–9 s, a refresh at 20 s sees 10 and aborts; at 31 s the 0 s entry is
                        // gone, 9 remain, and the refresh proceeds.
                        recentRefreshRejectionTimestamps.removeAll { now - it > 30_000 }
                        if (recentRefreshRejectionTimestamps.size >= 10) {
                            tokenStorage.clearAll()
                            onAuthFailure?.invoke(AuthFailureReason.TokenInvalid)
                            true
                        } else false
                    }
                    // An abort adds no timestamp, so attempts keep aborting until old entries
                    // leave the window.
                    if (shouldAbort) return@refreshTokens null

                    // Reads storage again after the throttle check; without a refresh token, no
                    // refresh is attempted.
                    val refreshToken = tokenStorage.getRefreshToken() ?: return@refreshTokens null
                    try {
                        val tokens = AuthApi(this@ApiClient).refresh(refreshToken)
                        // Both new tokens are saved before the rejection history is cleared, and
                        // the returned pair becomes the plugin's current tokens.
                        tokenStorage.saveAccessToken(tokens.accessToken)
                        tokenStorage.saveRefreshToken(tokens.refreshToken)
                        // Reset on success
                        refreshThrottleMutex.withLock { recentRefreshRejectionTimestamps.clear() }
                        BearerTokens(tokens.accessToken, tokens.refreshToken)
                    } catch (e: AuthApi.InvalidRefreshTokenException) {
                        // Don't throw — record the rejection and return null so the request fails normally.
                        refreshThrottleMutex.withLock {
                            recentRefreshRejectionTimestamps.add(Clock.System.now().toEpochMilliseconds())
                        }
                        // The stored tokens are kept here, so repeated rejections can add up to
                        // the 10-in-30 s limit.
                        null
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown before the generic catch, so a cancelled
                        // coroutine is not treated as a refresh failure and does not clear tokens.
                        throw e
                    } catch (e: Exception) {
                        // Record rejection
                        refreshThrottleMutex.withLock {
                            recentRefreshRejectionTimestamps.add(Clock.System.now().toEpochMilliseconds())
                        }
                        // Any other refresh failure clears tokens
                        tokenStorage.clearAll()
                        onAuthFailure?.invoke(AuthFailureReason.TokenInvalid)
                        null
                    }
                }
                sendWithoutRequest { request ->
                    request.url.host == Url(baseUrl).host
                }
            }
        }

        if (enableLogging) {
            install(Logging) {
                logger = Logger.DEFAULT
                level = LogLevel.INFO
                // The Authorization value is masked in the logs.
                sanitizeHeader { header -> header == HttpHeaders.Authorization }
            }
        }

        install(HttpTimeout) {
            // Requests and socket reads may take up to ten minutes, but connecting still has to
            // succeed within 15 s.
            requestTimeoutMillis = 600_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 600_000
        }

        install(WebSockets)

        install(ResponseObserver) {
            onResponse { response ->
                if (NetworkDiagSink.isEnabled) {
                    // If the start-time attribute is missing, the reported duration is 0.
                    val startMs = response.call.attributes.getOrNull(NetworkDiagSink.RequestStartTimeKey) ?: 0L
                    val durationMs = if (startMs > 0) Clock.System.now().toEpochMilliseconds() - startMs else 0L
                    NetworkDiagSink.onResponse(
                        response.request.method.value,
                        response.request.url.encodedPath,
                        response.status.value,
                        durationMs,
                    )
                }
            }
        }

        defaultRequest {
            url(resolvedBaseUrl())
            contentType(ContentType.Application.Json)
            if (appVersion.isNotEmpty()) {
                header("X-App-Version", appVersion)
                header("X-Platform", "android")
            }
        }
    }.also { adaptiveClient ->
        // Intercept at HttpSend level to record the request start time and transport failures
        adaptiveClient.plugin(HttpSend).intercept { request ->
            val startMs = Clock.System.now().toEpochMilliseconds()
            // Stores the start time in the request attributes so the ResponseObserver above can
            // compute the duration.
            request.attributes.put(NetworkDiagSink.RequestStartTimeKey, startMs)
            try {
                val result = execute(request)
                // Any call where execute returns normally counts as a success for AltPortStore.
                AltPortStore.noteSuccess()
                result
            } catch (e: Throwable) {
                // Diagnostics record every throwable, cancellation included, while AltPortStore
                // records only non-cancellation failures; the exception is always rethrown.
                if (NetworkDiagSink.isEnabled) {
                    NetworkDiagSink.onTransportFailure(
                        request.method.value,
                        request.url.encodedPath,
                        e::class.simpleName ?: "Unknown",
                    )
                }
                // Record failures, except cooperative cancellation.
                if (e !is CancellationException) {
                    AltPortStore.noteFailure(e::class.simpleName ?: "transport_fail")
                }
                throw e
            }
        }
    }

    /**
     * Closes both clients; neither can be used afterwards.
     */
    fun close() {
        httpClient.close()
        refreshHttpClient.close()
    }

    /** Drops the tokens the bearer plugin holds, so the next request loads the stored ones again. */
    fun clearCachedTokens() = httpClient.authProviders.filterIsInstance<BearerAuthProvider>().forEach { it.clearToken() }

    suspend fun isAuthenticated(): Boolean {
        // Checks only that an access token is stored, not whether it is valid or whether a refresh
        // token exists.
        return tokenStorage.getAccessToken() != null
    }
}

/**
 * Returns null for a blank body, non-JSON, a non-object root or a missing message. For example,
 * {"message":["email must be an email","x"]} gives "Некорректный email; x".
 */
fun extractErrorMessage(body: String): String? {
    if (body.isBlank()) return null
    return try {
        val root = Json.parseToJsonElement(body) as? JsonObject ?: return null
        when (val msg = root["message"]) {
            is JsonPrimitive -> translateError(msg.content)
            is JsonArray     -> msg.mapNotNull { (it as? JsonPrimitive)?.content }
                .joinToString("; ") { translateError(it) }.ifBlank { null }
            else             -> null
        }
    } catch (_: Exception) { null }
}

/**
 * Tests lowercase substrings in order and returns the first match; unmatched text is returned
 * unchanged.
 */
fun translateError(raw: String): String = when {
    raw.lowercase().contains("must be an email") ->
        "Некорректный email"
    // For example, "password must be longer than or equal to 8 characters" gets the password text,
    // while other fields get the generic too-short text.
    raw.lowercase().contains("must be longer than or equal to") ->
        if (raw.lowercase().startsWith("password")) "Пароль должен содержать минимум 8 символов"
        else "Слишком короткое значение"
    raw.lowercase().contains("should not be empty") ->
        "Поле не должно быть пустым"
    raw.lowercase().contains("must match /^\\+7") || raw.contains("must match /^\\+7") ->
        "Телефон в формате +7XXXXXXXXXX"
    raw.lowercase().contains("invalid credentials") ->
        "Неверный email или пароль"
    raw.lowercase().contains("already exists") ->
        "Такой пользователь уже зарегистрирован"
    raw.lowercase().contains("pending setup by administrator") ->
        "Аккаунт ожидает настройки администратором"
    else -> raw
}
