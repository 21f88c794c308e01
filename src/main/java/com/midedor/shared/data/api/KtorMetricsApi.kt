package com.midedor.shared.data.api

import com.midedor.shared.jobs.metrics.ClientJobMetricsBatch
import com.midedor.shared.jobs.metrics.MetricsApi
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * POSTs the aggregated job metrics batch to the backend's metrics
 * ingestion endpoint using the shared [ApiClient].
 *
 * Any HTTP error status throws; the error is left to propagate.
 */
class KtorMetricsApi(
    private val apiClient: ApiClient,
) : MetricsApi {
    override suspend fun uploadMetrics(batch: ClientJobMetricsBatch) {
        val response =
            apiClient.httpClient.post(
                urlString = "/api/v1/_metrics/client-jobs",
            ) {
                // Content type is set explicitly so the batch is serialised as JSON.
                contentType(ContentType.Application.Json)
                setBody(batch)
            }
        val code = response.status.value
        // Only 4xx and 5xx count as failure. Other codes return normally, and the response body is
        // never read.
        if (code >= 400) {
            throw Exception("MetricsApi upload failed: HTTP $code")
        }
    }
}
