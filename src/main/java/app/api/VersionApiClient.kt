/*
 * Fetches the backend's minimum supported version as JSON into MinSupportedVersionResponse, using
 * one per-instance Ktor client whose base URL passes through AppConstants first.
 */
package app.api

import app.config.AppConstants
import com.midedor.shared.data.api.dto.MinSupportedVersionResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class VersionApiClient {

    val baseUrl = "https://backend.example"

    /**
     * Reply fields the DTO lacks are skipped instead of failing decoding.
     */
    val json = Json { ignoreUnknownKeys = true }

    val httpClient = HttpClient {
        install(ContentNegotiation) {
            json(json)
        }
    }

    suspend fun fetchMinSupportedVersion(): MinSupportedVersionResponse {
        val resolvedBaseUrl = AppConstants.resolveBaseUrl(AppConstants.environment, baseUrl)
        // The path is appended to the resolved URL by plain concatenation.
        return httpClient.get(resolvedBaseUrl + "/api/v1/_meta/min-supported-version").body()
    }
}
