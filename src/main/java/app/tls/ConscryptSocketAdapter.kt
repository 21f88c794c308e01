/*
 * Drives ALPN and session tickets on Conscrypt sockets through Conscrypt's static helpers, with
 * availability taken from `ConscryptTlsPlatform`. Both socket methods first check
 * `Conscrypt.isConscrypt`. For any other socket type, `getSelectedProtocol` returns null and
 * `configureProtocols` leaves the socket untouched.
 */
package app.tls

import okhttp3.Protocol
import org.conscrypt.Conscrypt
import platform.ConscryptTlsPlatform
import platform.TlsPlatform
import javax.net.ssl.SSLSocket

/**
 * A socket adapter for the Conscrypt platform implementation.
 */
class ConscryptSocketAdapter : SocketAdapter {
    override fun isSupportedSocket(sslSocket: SSLSocket): Boolean = Conscrypt.isConscrypt(sslSocket)

    override val isSupported: Boolean
        get() = ConscryptTlsPlatform.isSupported

    override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
        return if (isSupportedSocket(sslSocket)) {
            Conscrypt.getApplicationProtocol(sslSocket)
        } else {
            null
        }
    }

    override fun configureProtocols(
        sslSocket: SSLSocket,
        hostname: String?,
        protocols: List<Protocol>
    ) {
        if (isSupportedSocket(sslSocket)) {
            // Session tickets are switched on for every configured Conscrypt socket, together with
            // the ALPN list.
            Conscrypt.setUseSessionTickets(sslSocket, true)
            Conscrypt.setApplicationProtocols(
                sslSocket,
                TlsPlatform.protocolNames(
                    protocols
                ).toTypedArray()
            )
        }
    }

    companion object
}
