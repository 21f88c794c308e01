package com.midedor.shared.jobs.metrics

/** Endpoint di upload delle metriche dei job. */
public interface MetricsApi {
    /** Carica un batch di metriche. */
    public suspend fun uploadMetrics(batch: ClientJobMetricsBatch)
}
