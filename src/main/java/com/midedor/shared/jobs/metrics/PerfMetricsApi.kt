package com.midedor.shared.jobs.metrics

/** Endpoint di upload delle **metriche di performance**; separato da [MetricsApi] (quello dei job). */
public interface PerfMetricsApi {
    /** Invia un batch di metriche di performance. */
    public suspend fun postPerfBatch(batch: ClientPerfBatch)
}
