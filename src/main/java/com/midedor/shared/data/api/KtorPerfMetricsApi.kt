/*
 * Sends client performance-event batches to the backend as JSON and turns any error status into an
 * exception, so a rejected upload reaches the caller instead of passing silently.
 */
package com.midedor.shared.data.api

import com.midedor.shared.jobs.metrics.ClientPerfBatch
import com.midedor.shared.jobs.metrics.PerfMetricsApi
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * POSTs perf-event batches to `/api/v1/_metrics/client-perf` using the
 * shared [ApiClient].
 *
 * Throws on any HTTP error status.
 */
class KtorPerfMetricsApi(
    private val apiClient: ApiClient,
) : PerfMetricsApi {
    override suspend fun postPerfBatch(batch: ClientPerfBatch) {
        val response =
            apiClient.httpClient.post(
                urlString = "/api/v1/_metrics/client-perf",
            ) {
                contentType(ContentType.Application.Json)
                setBody(batch)
            }
        val code = response.status.value
        // Any status below 400 returns normally (for example 204), and 400 or above throws (for
        // example 503 gives "HTTP 503").
        if (code >= 400) {
            throw Exception("PerfMetricsApi upload failed: HTTP $code")
        }
    }
}
