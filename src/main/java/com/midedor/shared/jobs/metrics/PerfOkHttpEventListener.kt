/*
 * Times the phases of each OkHttp call with System.nanoTime() and turns them into ClientPerfEntry
 * records for a PerfMetricsCollector. OkHttp invokes the overridden callbacks as a call proceeds,
 * and each one stores a timestamp in a field. callEnd or callFailed then hands control to
 * emitMetrics, which derives millisecond durations from those fields. Every finished call yields a
 * "requestLatency" entry, plus a "connect" entry when connect timestamps were recorded. Records
 * are written inside coroutines on a scope shared by all listeners from one Factory, and
 * Factory.create supplies a separate listener for each call because the state lives in instance
 * fields.
 */
package com.midedor.shared.jobs.metrics

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Response

/**
 * Per-request performance event listener.
 *
 * Emits two kinds of entries:
 *  - "requestLatency" — total request time (callStart → callEnd/callFailed)
 *  - "connect"        — DNS + TCP + TLS breakdown
 *
 * No request/response bodies are touched.
 */
class PerfOkHttpEventListener(
    private val collector: PerfMetricsCollector,
    private val network: () -> String,
    private val scope: CoroutineScope,
    private val endpointClassifier: (String) -> String = ::classifyEndpoint,
) : EventListener() {

    // Mutable per-call state
    private var callStartNs = 0L
    /**
     * A value of 0 means the phase never started for this call, and emitMetrics checks for that
     * before deriving a duration.
     */
    private var dnsStartNs = 0L
    private var dnsEndNs = 0L
    private var connectStartNs = 0L
    private var connectEndNs = 0L
    private var tlsStartNs = 0L
    private var tlsEndNs = 0L
    private var responseHeadersEndNs = 0L
    /**
     * Stays empty until callStart runs; emitMetrics passes it to endpointClassifier.
     */
    private var requestPath = ""

    override fun callStart(call: Call) {
        callStartNs = System.nanoTime()
        // Only the encoded path is kept, so query parameters never affect the endpoint class.
        requestPath = call.request().url.encodedPath
    }

    override fun dnsStart(call: Call, domainName: String) {
        dnsStartNs = System.nanoTime()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        dnsEndNs = System.nanoTime()
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectStartNs = System.nanoTime()
    }

    override fun secureConnectStart(call: Call) {
        tlsStartNs = System.nanoTime()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        tlsEndNs = System.nanoTime()
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
    ) {
        connectEndNs = System.nanoTime()
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) {
        // A failed attempt also closes the connect phase, so it can still produce a connect entry.
        // A later attempt overwrites these timestamps, leaving the last attempt's timings.
        connectEndNs = System.nanoTime()
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        responseHeadersEndNs = System.nanoTime()
    }

    override fun callEnd(call: Call) {
        emitMetrics(success = true, callEndNs = System.nanoTime())
    }

    override fun callFailed(call: Call, ioe: IOException) {
        emitMetrics(success = false, callEndNs = System.nanoTime())
    }

    private fun emitMetrics(success: Boolean, callEndNs: Long) {
        val endpoint = endpointClassifier(requestPath)
        val net = network()
        // Example: a start at 2_000_000 ns and an end at 47_900_000 ns give 45_900_000 ns, which
        // truncates to 45 ms.
        val totalMs = ns2ms(callEndNs - callStartNs)

        // Always emit requestLatency
        scope.launch {
            collector.record(
                ClientPerfEntry(
                    metricKind = "requestLatency",
                    endpointClass = endpoint,
                    network = net,
                    durationMs = totalMs,
                    ttfbMs = if (responseHeadersEndNs > callStartNs) {
                        ns2ms(responseHeadersEndNs - callStartNs)
                    } else null,
                    ok = success,
                )
            )
        }

        // Emit connect breakdown if we actually initiated a new connection
        if (connectStartNs > 0 && connectEndNs > connectStartNs) {
            // DNS time is null unless both DNS callbacks ran, in order, for this call.
            val dns = if (dnsEndNs > dnsStartNs && dnsStartNs > 0) {
                ns2ms(dnsEndNs - dnsStartNs)
            } else null

            // With TLS, the TCP phase ends where the handshake begins: a connectStart at 10 ms and
            // a tlsStart at 40 ms give tcp 30 ms. Without TLS, the whole connect span counts as
            // TCP.
            val tcp = if (tlsStartNs > 0) {
                ns2ms(tlsStartNs - connectStartNs)
            } else {
                ns2ms(connectEndNs - connectStartNs)
            }

            val tls = if (tlsStartNs > 0 && tlsEndNs > tlsStartNs) {
                ns2ms(tlsEndNs - tlsStartNs)
            } else null

            scope.launch {
                collector.record(
                    ClientPerfEntry(
                        metricKind = "connect",
                        endpointClass = endpoint,
                        network = net,
                        durationMs = ns2ms(connectEndNs - connectStartNs),
                        dnsMs = dns,
                        tcpMs = tcp,
                        tlsMs = tls,
                        ok = success,
                    )
                )
            }
        }
    }

    /**
     * ns2ms truncates rather than rounds. The clamp turns negative spans into 0 and caps long ones
     * at 600000 before the Int conversion.
     */
    companion object {
        // Nanoseconds to milliseconds, clamped to 0..600000 ms
        private fun ns2ms(ns: Long): Int =
            (ns / 1_000_000).coerceIn(0, 600_000).toInt()
    }

    /**
     * Builds one listener per call, and all of them share the collector, network and the scope
     * below.
     */
    class Factory(
        private val collector: PerfMetricsCollector,
        private val network: () -> String,
        private val endpointClassifier: (String) -> String = ::classifyEndpoint,
    ) : EventListener.Factory {
        /**
         * SupervisorJob keeps one failed record coroutine from cancelling the others.
         * Dispatchers.IO runs collector writes off the thread that reports the event.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * Each call needs a fresh instance, because calls sharing a listener would mix up each
         * other's timestamp fields.
         */
        override fun create(call: Call): EventListener =
            PerfOkHttpEventListener(collector, network, scope, endpointClassifier)
    }
}
