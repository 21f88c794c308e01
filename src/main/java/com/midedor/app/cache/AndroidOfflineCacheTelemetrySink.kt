package com.midedor.app.cache

import com.midedor.app.monitoring.DebugLog
import com.midedor.shared.cache.OfflineCacheTelemetry
import com.midedor.shared.cache.OfflineCacheTelemetrySink

/**
 * Pipes [OfflineCacheTelemetry] counters into the debug log buffer, with labels sorted by key.
 */
class AndroidOfflineCacheTelemetrySink : OfflineCacheTelemetrySink {
    override fun emit(event: OfflineCacheTelemetry) {
        // Sorting by key keeps the output stable regardless of map order, e.g. "a=1 b=2".
        val labelStr = event.labels.entries.sortedBy { it.key }.joinToString(" ") { "${it.key}=${it.value}" }
        // No labels means the name alone, with no trailing space.
        val message = if (labelStr.isEmpty()) event.name else "${event.name} $labelStr"
        DebugLog.record(DebugLog.Category.NETWORK, message)
    }
}
