/*
 * Holds the string values used for the String field metricKind of ClientPerfEntry, whose own doc
 * comment points here for its meaning.
 */
package com.midedor.shared.jobs.metrics

/** Costanti dei tipi di `metricKind`. */
public object MetricKind {
    /**
     * Values are camelCase, unlike the kebab-case EndpointClass constants.
     */
    public const val COLD_START: String = "coldStart"
    public const val REQUEST_LATENCY: String = "requestLatency"
    public const val TOKEN_REFRESH: String = "tokenRefresh"
    public const val MEDIA_LOAD: String = "mediaLoad"
    public const val WS_RTT: String = "wsRtt"
    public const val CONNECT: String = "connect"
    public const val WS_CONNECT: String = "wsConnect"
}
