package app.tls

import android.annotation.SuppressLint
import android.net.ssl.SSLSockets
import android.os.Build
import compat.SocketCompat
import okhttp3.Protocol
import platform.TlsPlatform
import java.io.IOException
import javax.net.ssl.SSLSocket

/**
 * A socket adapter based on the Android platform's SSLSockets API, available from API 29.
 */
class AndroidSocketAdapter : SocketAdapter {
  override fun isSupportedSocket(sslSocket: SSLSocket): Boolean {
    return SSLSockets.isSupportedSocket(sslSocket)
  }

  /**
   * SSLSockets exists only from API 29, so other adapters are needed below that level.
   */
  override val isSupported: Boolean
    get() = TlsPlatform.isAndroid && Build.VERSION.SDK_INT >= 29

  @SuppressLint("NewApi") override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    // An empty result is turned into null, so callers only check for null.
    val alpnProtocol = sslSocket.applicationProtocol
    return when {
      // Handle case where ALPN is supported but no protocol was negotiated
      alpnProtocol.isNullOrEmpty() -> null
      // Handle case where ALPN is supported and a protocol was negotiated
      else -> alpnProtocol
    }
  }

  @SuppressLint("NewApi") override fun configureProtocols(
    socket: SSLSocket,
    hostname: String?,
    protocols: List<Protocol>
  ) {
    try {
      // SSLParameters changes only take effect once written back with the setter.
      SocketCompat.prepare(socket)
      val sslParameters = socket.sslParameters
      sslParameters.applicationProtocols = TlsPlatform.protocolNames(
        protocols
      ).toTypedArray()
      socket.sslParameters = sslParameters
    } catch (iae: IllegalArgumentException) {
      // This is wrapped so callers that handle IOException also catch this failure during
      // connection setup.
      throw IOException("Android internal error", iae)
    }
  }
}
