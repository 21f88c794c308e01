/*
 * Enqueues the held ClientPerfEntry on the given MetricsBatcher each time run is called.
 */
package app.model

import app.metrics.ClientPerfEntry
import app.metrics.MetricsBatcher

class RequestSendTask(private val client: MetricsBatcher, private val request: ClientPerfEntry) {
    suspend fun run() {
        client.enqueue(request)
    }
}
