package com.midedor.shared.jobs.metrics

import kotlinx.serialization.Serializable

/**
 * Un evento di performance campionato, composto solo da scalari: il tipo di metrica,
 * la piattaforma, una classe di endpoint (vocabolario chiuso [EndpointClass]), la rete
 * e le durate in millisecondi.
 *
 * I campi con valore di default vengono serializzati solo se diversi dal default
 * (salvo `encodeDefaults` del formato).
 */
@Serializable
data class ClientPerfEntry(
    /** Vedi [MetricKind]. */
    val metricKind: String,
    /** Piattaforma del client; di default `"android"`. */
    val platform: String = "android",
    /** Vedi [EndpointClass]; `null` se non applicabile. */
    val endpointClass: String? = null,
    /** Classe di rete; `null` se ignota. */
    val network: String? = null,
    /** Latenza totale del campione in ms. */
    val durationMs: Int? = null,
    /** Fasi della richiesta in ms (DNS, TCP, TLS, TTFB); `null` se non disponibili. */
    val dnsMs: Int? = null,
    val tcpMs: Int? = null,
    val tlsMs: Int? = null,
    val ttfbMs: Int? = null,
    /** Se l'operazione è andata a buon fine; `null` se non applicabile. */
    val ok: Boolean? = null,
)
