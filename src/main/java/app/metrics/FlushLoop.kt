/*
 * Flushes the batcher repeatedly while the scope is active; the first flush comes only after one
 * full interval, because the delay runs before each flush.
 */
package app.metrics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

public class FlushLoop(
    private val scope: CoroutineScope,
    private val batcher: MetricsBatcher,
) {
    public suspend fun run() {
        while (scope.isActive) {
            delay(batcher.flushIntervalMs)
            batcher.flush()
        }
    }
}
