/*
 * Turns one OkHttp call's event callbacks into timing metrics. Each callback stamps a field with
 * System.nanoTime. On callEnd or callFailed, report builds a requestLatency entry and, if this
 * call opened a connection, a connect entry. Both entries are enqueued into the batcher from
 * coroutines launched on the given scope. Because all stamps live in instance fields, the values
 * read by report are whatever the call's events have set by then.
 */
package app.metrics

import app.player.support.MediaFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy

class LatencyListener(
    private val collector: MetricsBatcher,
    private val network: () -> String,
    private val scope: CoroutineScope,
    private val endpointClassifier: (String) -> String,
) : EventListener() {
    /**
     * A value of zero means the event was not seen; report relies on checks against zero and on
     * the order of the stamps to decide which values are known.
     */
    private var callStartNs: Long = 0
    private var dnsStartNs: Long = 0
    private var dnsEndNs: Long = 0
    private var connectStartNs: Long = 0
    private var connectEndNs: Long = 0
    private var secureConnectStartNs: Long = 0
    private var secureConnectEndNs: Long = 0
    private var responseEndNs: Long = 0
    private var host: String = ""

    override fun callStart(call: Call) {
        callStartNs = System.nanoTime()
        // The request URL's host is kept so that report can classify the endpoint after the call
        // is over.
        host = call.request().url.host
    }

    override fun dnsStart(call: Call, domainName: String) {
        dnsStartNs = System.nanoTime()
    }

    override fun dnsEnd(
        call: Call,
        domainName: String,
        inetAddressList: List<InetAddress>,
    ) {
        dnsEndNs = System.nanoTime()
    }

    override fun connectStart(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
    ) {
        connectStartNs = System.nanoTime()
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException,
    ) {
        // A failed attempt also closes the connect interval, so report can still emit a connect
        // entry covering the time spent trying.
        connectEndNs = System.nanoTime()
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
    ) {
        connectEndNs = System.nanoTime()
    }

    override fun secureConnectStart(call: Call) {
        secureConnectStartNs = System.nanoTime()
    }

    override fun secureConnectEnd(
        call: Call,
        handshake: Handshake?,
    ) {
        secureConnectEndNs = System.nanoTime()
    }

    override fun responseHeadersEnd(
        call: Call,
        response: Response,
    ) {
        // Time to first byte is measured up to the end of the response headers, not up to the end
        // of the body.
        responseEndNs = System.nanoTime()
    }

    override fun callEnd(call: Call) {
        report(System.nanoTime(), success = true)
    }

    override fun callFailed(
        call: Call,
        ioe: IOException,
    ) {
        report(System.nanoTime(), success = false)
    }

    fun report(
        nowNs: Long,
        success: Boolean,
    ) {
        // The endpoint class and network are resolved on the reporting thread, before any
        // coroutine is launched, so the entries carry values current at call end.
        val endpoint = endpointClassifier(host)
        val net = network()
        val totalMs = MediaFactory.clampMillis(nowNs - callStartNs)
        scope.launch {
            // This is read inside the coroutine, so it uses responseEndNs as it stands when the
            // coroutine runs. Headers stamped at 1_250_000_000 after a start at 1_000_000_000 pass
            // a 250_000_000 ns difference to clampMillis. With no headers seen, the field is zero
            // or older than the start, and ttfb is null.
            val ttfb =
                if (responseEndNs > callStartNs) {
                    MediaFactory.clampMillis(responseEndNs - callStartNs)
                } else {
                    null
                }
            collector.enqueue(
                entry = ClientPerfEntry(
                    metricKind = "requestLatency",
                    endpointClass = endpoint,
                    network = net,
                    durationMs = totalMs,
                    ttfbMs = ttfb,
                    ok = success,
                ),
            )
        }
        // Connection timings are only reported when this call opened a connection.
        if (connectStartNs > 0 && connectEndNs > connectStartNs) {
            // DNS time is null unless both DNS stamps were set and are in order, for example when
            // no lookup happened during this call.
            val dnsMs =
                if (dnsEndNs > dnsStartNs && dnsStartNs > 0) {
                    MediaFactory.clampMillis(dnsEndNs - dnsStartNs)
                } else {
                    null
                }
            val tcpMs =
                if (secureConnectStartNs > 0) {
                    MediaFactory.clampMillis(secureConnectStartNs - connectStartNs)
                } else {
                    MediaFactory.clampMillis(connectEndNs - connectStartNs)
                }
            val tlsMs =
                if (secureConnectStartNs > 0 && secureConnectEndNs > secureConnectStartNs) {
                    MediaFactory.clampMillis(secureConnectEndNs - secureConnectStartNs)
                } else {
                    null
                }
            scope.launch {
                val connectLatency = MediaFactory.clampMillis(connectEndNs - connectStartNs)
                collector.enqueue(
                    entry = ClientPerfEntry(
                        metricKind = "connect",
                        endpointClass = endpoint,
                        network = net,
                        durationMs = connectLatency,
                        dnsMs = dnsMs,
                        tcpMs = tcpMs,
                        tlsMs = tlsMs,
                        ok = success,
                    ),
                )
            }
        }
    }
}
