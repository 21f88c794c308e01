/*
 * Exercises ApiClient against a local HTTP server whose replies come from per-path lambdas in
 * routes, while every requested path is recorded in hits. Each test seeds tokens into a real
 * TokenStorage, installs the routes it needs, calls the ApiClient through ProfileApi, FeedApi,
 * ChatApi or AuthApi, and then checks three things: refresh calls counted from hits, the stored
 * tokens, and the reasons passed to onAuthFailure. The tests cover a single refresh and retry on
 * expiry, logout without a refresh, logout after ten rejected refreshes, and mapping error
 * statuses to exceptions.
 */
package com.midedor.shared.data.api

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.midedor.shared.data.storage.TokenStorageFactory
import com.midedor.shared.domain.model.AuthFailureReason
import com.midedor.shared.domain.model.FeedAccessDeniedException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** ApiClient against a throw-away local HTTP server that answers per path from [routes]. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ApiClientTest {
    /**
     * Handlers keyed by exact request path; each returns status and body and may read the exchange
     * or add response headers.
     */
    private val routes = mutableMapOf<String, (HttpExchange) -> Pair<Int, String>>()
    private val hits = mutableListOf<String>()
    /**
     * Port 0 lets the OS pick a free port, which the client URL reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { ex ->
            hits += ex.requestURI.path
            // An unrouted path answers 404 with an empty JSON object.
            val (status, body) = routes[ex.requestURI.path]?.invoke(ex) ?: (404 to "{}")
            val bytes = body.encodeToByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // A length of -1 tells HttpServer there is no body, as with the 503 route's empty
            // string.
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val tokens = TokenStorageFactory(ApplicationProvider.getApplicationContext()).create()
    private val failures = mutableListOf<AuthFailureReason>()
    /**
     * Every auth failure the client reports is appended to failures, so tests can assert both the
     * reason and how many times it was reported.
     */
    private val client = ApiClient("http://localhost:${server.address.port}", tokens, enableLogging = false, onAuthFailure = { failures += it })

    @After
    fun tearDown() {
        // The client is closed before the server stops, so nothing is still talking to a stopped
        // server.
        client.close()
        server.stop(0)
    }

    /** /api/v1/profile answers 200 only to [validToken], else 401 with [description]. */
    private fun profileAccepting(validToken: String, description: String) {
        routes["/api/v1/profile"] = { ex ->
            if (ex.requestHeaders.getFirst("Authorization") == "Bearer $validToken") 200 to """{"id":"u1","name":"Ann"}"""
            else {
                ex.responseHeaders.add("WWW-Authenticate", """Bearer error="invalid_token", error_description="$description"""")
                401 to """{"message":"Unauthorized"}"""
            }
        }
    }

    /**
     * Counts refresh requests by path, whatever they answered.
     */
    private fun refreshCalls() = hits.count { it == "/api/v1/auth/refresh" }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheCallRetriedWithTheNewToken() = runBlocking {
        tokens.saveAccessToken("old"); tokens.saveRefreshToken("r1")
        profileAccepting("new", "token_expired")
        routes["/api/v1/auth/refresh"] = { 200 to """{"accessToken":"new","refreshToken":"r2"}""" }

        val profile = ProfileApi(client)
        assertEquals("Ann", profile.getProfile().name)
        // The second call already carries "new", so it needs no second refresh and the count stays
        // 1.
        assertEquals("Ann", profile.getProfile().name)
        assertEquals(1, refreshCalls())
        assertEquals("new" to "r2", tokens.getAccessToken() to tokens.getRefreshToken())
        assertEquals(emptyList<AuthFailureReason>(), failures)
    }

    @Test
    fun logoutReasonClearsTokensWithoutTryingARefresh() = runBlocking {
        tokens.saveAccessToken("old"); tokens.saveRefreshToken("r1")
        profileAccepting("new", "Session invalidated")
        routes["/api/v1/auth/refresh"] = { 200 to """{"accessToken":"new","refreshToken":"r2"}""" }

        assertTrue(runCatching { ProfileApi(client).getProfile() }.isFailure)
        // A "Session invalidated" description leads to logout with the refresh endpoint never hit,
        // even though it would succeed.
        assertEquals(0, refreshCalls())
        assertNull(tokens.getRefreshToken())
        assertEquals(listOf(AuthFailureReason.SessionInvalidated), failures)
    }

    @Test
    fun tenRejectedRefreshesInARowLogOut() = runBlocking {
        tokens.saveAccessToken("old"); tokens.saveRefreshToken("r1")
        profileAccepting("new", "token_expired")
        routes["/api/v1/auth/refresh"] = { 401 to "{}" }

        // Eleven calls give only ten refreshes: after the tenth rejection the refresh token is
        // cleared, so the eleventh has nothing to refresh with, and TokenInvalid is reported once.
        repeat(11) { runCatching { ProfileApi(client).getProfile() } }
        assertEquals(10, refreshCalls())
        assertNull(tokens.getRefreshToken())
        assertEquals(listOf(AuthFailureReason.TokenInvalid), failures)
    }

    @Test
    fun errorStatusesBecomeTheirExceptions() = runBlocking {
        routes["/api/v1/feed"] = { 403 to """{"code":"FEED_ACCESS_DENIED"}""" }
        routes["/api/v1/channels/c1"] = { 503 to "" }
        routes["/api/v1/auth/register"] = {
            400 to """{"message":["email must be an email","password must be longer than or equal to 8 characters"]}"""
        }

        assertTrue(runCatching { FeedApi(client).getFeed() }.exceptionOrNull() is FeedAccessDeniedException)
        // A 503 with an empty body surfaces as TransientServerException carrying the status.
        assertEquals(503, (runCatching { ChatApi(client).getChannel("c1") }.exceptionOrNull() as TransientServerException).statusCode)
        // The two validation messages in the 400 array come back as localized texts joined by ";
        // ".
        assertEquals(
            "Некорректный email; Пароль должен содержать минимум 8 символов",
            runCatching { AuthApi(client).register("Ann", "bad") }.exceptionOrNull()?.message,
        )
    }
}
