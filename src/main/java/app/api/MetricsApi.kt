package app.api

import app.metrics.ClientJobMetricsApi
import app.metrics.ClientJobMetricsBatch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * [ClientJobMetricsApi] implementation: POSTs metrics batches to
 * `/api/v1/_metrics/client-jobs`.
 */
class MetricsApi(
    val apiClient: ApiClient,
) : ClientJobMetricsApi {

    override suspend fun uploadMetrics(payload: ClientJobMetricsBatch) {
        val response = apiClient.client.post("/api/v1/_metrics/client-jobs") {
            // The content type is set on this request, so the batch is sent as JSON.
            contentType(ContentType.Application.Json)
            setBody(payload)
        }
        // Throw on HTTP error statuses (4xx/5xx) so the caller sees the failure.
        if (response.status.value >= 400) {
            throw Exception("MetricsApi upload failed: HTTP ${response.status.value}")
        }
    }
}
