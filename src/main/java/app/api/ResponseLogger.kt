/*
 * Handles one HttpResponse. It fires a one-time startup hook, reports error statuses, works out
 * elapsed time from a start time stored on the call, records metrics, and logs the response when
 * NetworkDiagnostics is enabled.
 */
package app.api

import app.evrovia.NetworkDiagnostics
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.request
import io.ktor.http.contentLength
import kotlinx.datetime.Clock
import startup.FirstResponseHook

suspend fun ResponseLogger(response: HttpResponse) {
    val method = response.request.method.value
    val path = response.request.url.encodedPath

    // Run the one-time hook on the first response, ignoring its failures
    if (!FirstResponseHook.triggered) {
        // The flag is set before the action runs, so an action that throws is not tried again on
        // later responses.
        FirstResponseHook.triggered = true
        try {
            FirstResponseHook.action()
        } catch (_: Throwable) {
        }
    }

    // Any 4xx or 5xx status is reported.
    if (response.status.value >= 400) {
        NetworkDiagnostics.onError(method, path, response.status.value)
    }

    // Measure request duration from stored start time
    val startTime = response.call.attributes.getOrNull(NetworkDiagnostics.requestStartKey) ?: 0L
    // Example: a start of 1000 and a current time of 1250 give 250 ms. A missing start time gives
    // 0 ms.
    val elapsed = if (startTime > 0) {
        Clock.System.now().toEpochMilliseconds() - startTime
    } else {
        0L
    }

    // Paths containing "/_metrics/" are left out of the metrics.
    if (!path.contains("/_metrics/")) {
        NetworkDiagnostics.metrics.record(method, path, response.status.value, elapsed)
    }

    // Log the response details when enabled
    if (NetworkDiagnostics.isEnabled) {
        // Without a Content-Length header, the size is logged as -1.
        val responseSize = response.contentLength() ?: -1L
        NetworkDiagnostics.logger.logResponse(method, path, response.status.value, elapsed, responseSize)
    }
}
