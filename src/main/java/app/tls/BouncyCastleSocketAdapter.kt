/*
 * Adapts Bouncy Castle JSSE sockets to `SocketAdapter`. Availability comes from
 * `BouncyCastleTlsPlatform`. ALPN names are written into the `BCSSLSocket` parameters and set back
 * on the socket. The negotiated protocol is read back, with null or empty mapped to null.
 */
package app.tls

import android.annotation.SuppressLint
import okhttp3.Protocol
import org.bouncycastle.jsse.BCSSLSocket
import platform.BouncyCastleTlsPlatform
import platform.TlsPlatform
import javax.net.ssl.SSLSocket

class BouncyCastleSocketAdapter : SocketAdapter {
  override fun isSupportedSocket(sslSocket: SSLSocket): Boolean {
    return false
  }

  override val isSupported: Boolean
    get() = BouncyCastleTlsPlatform.isSupported

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    // Precondition: the socket must be a `BCSSLSocket`, or this cast throws `ClassCastException`.
    val alpnProtocol = (sslSocket as BCSSLSocket).applicationProtocol
    return when {
      // Handle case where ALPN is supported but no protocol was negotiated
      alpnProtocol.isNullOrEmpty() -> null
      // Handle case where ALPN is supported and a protocol was negotiated
      else -> alpnProtocol
    }
  }

  @SuppressLint("NewApi") override fun configureProtocols(
    sslSocket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    // Parameters are changed only for sockets that `isSupportedSocket` accepts.
    if (isSupportedSocket(sslSocket)) {
      val bcSocket = sslSocket as BCSSLSocket

      val parameters = bcSocket.parameters
      parameters.applicationProtocols = TlsPlatform.protocolNames(
        protocols
      ).toTypedArray()
      bcSocket.setParameters(parameters)
    }
  }

  companion object
}
