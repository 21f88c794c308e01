/*
 * Sends one ClientPerfBatch per call as a JSON POST through the tokenClient. Failure is reported
 * only by throwing, so callers of MetricsApi treat a normal return as success.
 */
package app.api

import app.metrics.ClientPerfBatch
import app.metrics.MetricsApi
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * Live [MetricsApi] implementation that posts client-perf batches to the
 * `POST /api/v1/_metrics/client-perf` endpoint.
 */
class PerfMetricsApi(private val apiClient: ApiClient) : MetricsApi {
    override suspend fun uploadMetrics(batch: ClientPerfBatch) {
        val response = apiClient.tokenClient.post("/api/v1/_metrics/client-perf") {
            contentType(ContentType.Application.Json)
            setBody(batch)
        }
        // Any status from 400 up throws with the code in the message, and every lower status
        // returns normally.
        if (response.status.value >= 400) {
            throw Exception("PerfMetricsApi upload failed: HTTP ${response.status.value}")
        }
    }
}
