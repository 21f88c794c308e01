/*
 * Fetches the minimum supported app version without sign-in, using a Ktor client owned by this
 * instance.
 */
package com.midedor.shared.data.api

import com.midedor.app.feature.version.VersionFetcher
import com.midedor.shared.data.api.dto.MinSupportedVersionResponse
import com.midedor.shared.data.network.AltPortStore
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/**
 * Unauthenticated meta endpoints; built from baseUrl alone, outside the shared ApiClient.
 */
class MetaApi(private val baseUrl: String) : VersionFetcher {

    /**
     * Unknown keys are ignored, so extra response fields don't break decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val httpClient = HttpClient(createApiHttpEngine()) {
        install(ContentNegotiation) {
            json(json)
        }
    }

    /**
     * AltPortStore is consulted on every call, not only at construction.
     */
    override suspend fun fetch(): MinSupportedVersionResponse =
        httpClient.get(AltPortStore.baseUrlFor(baseUrl) + "/api/v1/_meta/min-supported-version").body()
}
