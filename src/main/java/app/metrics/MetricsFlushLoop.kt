/*
 * Flushes the batcher every `timeoutMillis` while the scope stays active. It waits before the
 * first flush, so nothing uploads at start.
 */
package app.metrics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal class MetricsFlushLoop(
    private val batcher: ClientJobMetricsBatcher,
) {
    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(batcher.timeoutMillis)
            batcher.flush()
        }
    }
}
