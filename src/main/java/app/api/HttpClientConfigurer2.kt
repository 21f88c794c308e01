/*
 * Builds the Ktor client for API calls, with JSON bodies via the config's serializer, fixed
 * timeouts, header logging and a default origin.
 */
package app.api

import app.config.AppConstants
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

internal fun createHttpClient(config: ApiConfig) = HttpClient {
    install(ContentNegotiation) {
        json(config.json)
    }
    install(HttpTimeout) {
        connectTimeoutMillis = 15_000
        requestTimeoutMillis = 60_000
        socketTimeoutMillis = 60_000
    }
    install(Logging) {
        level = LogLevel.HEADERS
        // Authorization values are masked in the header log.
        sanitizeHeader { it.equals(HttpHeaders.Authorization, ignoreCase = true) }
    }
    defaultRequest {
        // Relative request paths resolve against this URL, built from the active origin and the
        // configured base URL.
        url(AppConstants.resolve(AppConstants.activeOrigin, config.baseUrl))
        contentType(ContentType.Application.Json)
    }
    // Error statuses come back as responses instead of exceptions, so callers must check the
    // status.
    expectSuccess = false
}
