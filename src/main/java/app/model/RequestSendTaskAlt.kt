/*
 * Holds one ClientPerfEntry and enqueues it on the batcher each time run is called.
 */
package app.model

import app.metrics.ClientPerfEntry
import app.metrics.MetricsBatcher

class RequestSendTaskAlt(private val client: MetricsBatcher, private val request: ClientPerfEntry) {
    suspend fun run() {
        client.enqueue(request)
    }
}
