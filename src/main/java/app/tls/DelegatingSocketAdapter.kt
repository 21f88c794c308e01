package app.tls

import okhttp3.Protocol
import javax.net.ssl.SSLSocket

/**
 * A socket adapter that creates its delegate from the selector the first time a matching socket
 * is seen, and forwards protocol calls to it.
 */
class DelegatingSocketAdapter(
    private val selector: SocketAdapterSelector,
) : SocketAdapter {
    /**
     * This is guarded by this object's lock. Once it is set, it is reused for every later socket.
     */
    private var delegate: SocketAdapter? = null

    override fun isSupportedSocket(sslSocket: SSLSocket): Boolean = selector.matchesSocket(sslSocket)

    override val isSupported: Boolean
        get() = true

    /**
     * Until a matching socket has been seen, this returns null.
     */
    override fun getSelectedProtocol(sslSocket: SSLSocket): String? = findDelegate(sslSocket)?.getSelectedProtocol(sslSocket)

    override fun configureProtocols(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>
    ) {
        // Until a matching socket has been seen, this does nothing.
        findDelegate(sslSocket)?.configureProtocols(sslSocket, hostname, protocols)
    }

    private fun findDelegate(sslSocket: SSLSocket): SocketAdapter? =
        synchronized(this) {
            if (delegate == null && selector.matchesSocket(sslSocket)) {
                delegate = selector.create(sslSocket)
            }
            delegate
        }
}
