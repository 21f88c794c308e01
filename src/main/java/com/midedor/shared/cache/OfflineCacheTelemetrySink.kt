package com.midedor.shared.cache

// Odbiorca zdarzeń telemetrii cache.
fun interface OfflineCacheTelemetrySink {
    /**
     * A single abstract method, so a lambda can serve as the sink.
     */
    fun emit(event: OfflineCacheTelemetry)
}
