package com.midedor.shared.data.network

/**
 * Process-wide holder for the currently-selected TLS port. Every consumer that opens
 * a new HTTP or WS connection reads the port from here, so a switch applies to all
 * of them at once.
 *
 * Persistence is delegated to the platform layer through [persistSink] and [loadSink].
 */
@Suppress("unused")
internal object AltPortStore {

    /** Canonical :443 port. */
    const val PORT_DIRECT = 443

    /** Alternate :8443 port. */
    const val PORT_ALT = 8443

    /** Number of consecutive transport failures on :443 before flipping to :8443. */
    const val FAILURES_TO_ALT = 3

    /** Number of consecutive transport failures on :8443 before flipping back to :443. */
    const val FAILURES_BACK_TO_DIRECT = 3

    /**
     * Currently-selected port. Volatile so writes from the caller of `noteFailure`
     * are visible to the next HTTP/WS construction on any thread.
     */
    @Volatile
    var currentPort: Int = PORT_ALT
        private set

    @Volatile
    private var consecutiveFailures: Int = 0

    /** Persistence callback, invoked with the new port on every switch. Default is no-op. */
    @Volatile
    var persistSink: (port: Int) -> Unit = { _ -> }

    /** Returns the last saved port, or null when nothing was ever saved. */
    @Volatile
    var loadSink: () -> Int? = { null }

    /** Hook fired on every port switch. Receives `(fromPort, toPort, reason)`. */
    @Volatile
    var onSwitchSink: (from: Int, to: Int, reason: String) -> Unit = { _, _, _ -> }

    /** Apply the persisted port. */
    fun restore() {
        // Both branches clear the counter, so failures from an earlier session never count toward
        // a switch.
        val saved = loadSink() ?: run {
            // No prior session — default to :8443.
            currentPort = PORT_ALT
            consecutiveFailures = 0
            return
        }
        // Only :443 is restored as-is; any other value falls back to :8443.
        currentPort = if (saved == PORT_DIRECT) saved else PORT_ALT
        consecutiveFailures = 0
    }

    /** Reset the consecutive-failure count. Call after any successful response. */
    fun noteSuccess() {
        consecutiveFailures = 0
    }

    /**
     * Call after every transport-level failure (connect error, timeout, TLS
     * failure, ...). When the count reaches the threshold for the active port,
     * flips to the other port, persists the choice and fires [onSwitchSink].
     *
     * @return true if the port changed; false otherwise.
     */
    @Synchronized
    fun noteFailure(reason: String = "transport_fail"): Boolean {
        consecutiveFailures += 1
        // The port is read once so the threshold, the target and the reported source all use the
        // same value.
        val port = currentPort
        val threshold = if (port == PORT_DIRECT) FAILURES_TO_ALT else FAILURES_BACK_TO_DIRECT
        // With both thresholds at 3, the third failure in a row on :443 moves to :8443, and three
        // more in a row move back. Any success in between resets the run.
        if (consecutiveFailures >= threshold) {
            val to = if (port == PORT_DIRECT) PORT_ALT else PORT_DIRECT
            // The counter is cleared so the new port gets its full threshold before it can flip
            // back.
            currentPort = to
            consecutiveFailures = 0
            // The new port is saved before the hook fires, so [restore] finds it even if the hook
            // throws.
            persistSink(to)
            onSwitchSink(port, to, reason)
            return true
        }
        return false
    }

    /** Diagnostic: how many failures since last reset. */
    fun failureCount(): Int = consecutiveFailures

    /** Forcibly reset to :8443 and clear the counter. */
    fun reset() {
        currentPort = PORT_ALT
        consecutiveFailures = 0
    }

    /**
     * Rewrite the port of an HTTP base URL to match [currentPort].
     * Loopback dev hosts are returned unchanged.
     */
    fun baseUrlFor(configuredBaseUrl: String): String = rewritePort(configuredBaseUrl, currentPort)

    /**
     * Same as [baseUrlFor] but for the WebSocket URL. The path is kept intact
     * and only the port is swapped.
     */
    fun wsUrlFor(configuredWsUrl: String): String = rewritePort(configuredWsUrl, currentPort)

    /**
     * Rewrite a URL's port to [port]. URLs without a scheme separator and
     * loopback dev hosts are returned unchanged.
     */
    internal fun rewritePort(url: String, port: Int): String {
        val schemeSep = url.indexOf("://")
        if (schemeSep < 0) return url
        val scheme = url.substring(0, schemeSep + 3) // includes "://"
        val afterScheme = url.substring(schemeSep + 3)

        // Split authority (host[:port]) from path/query/fragment.
        val pathStart = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
        // Without '/', '?' or '#' the whole remainder is the authority and the tail is empty.
        val authorityAndRest = if (pathStart < 0) afterScheme to ""
            else afterScheme.substring(0, pathStart) to afterScheme.substring(pathStart)
        val authority = authorityAndRest.first
        val tail = authorityAndRest.second

        // Split host from optional port. IPv6 unsupported here, so a single ':'
        // is unambiguous.
        val colon = authority.indexOf(':')
        val host = if (colon < 0) authority else authority.substring(0, colon)

        // Loopback dev hosts pass through verbatim.
        val isLoopback = host == "localhost" ||
                host == "10.0.2.2" ||
                host == "127.0.0.1"
        // A loopback URL keeps its configured port, whatever [port] is.
        if (isLoopback) return url

        // :443 is the canonical HTTPS port — drop the explicit suffix entirely.
        // Other ports always get the explicit suffix.
        val newAuthority = if (port == PORT_DIRECT) host else "$host:$port"
        return scheme + newAuthority + tail
    }
}
