/*
 * Validates a server certificate chain for a hostname through Android's
 * `X509TrustManagerExtensions` and returns the chain that call produces. A `CertificateException`
 * is rethrown as `SSLPeerUnverifiedException`, keeping the original as its cause. Two instances
 * are equal when they wrap the very same trust manager object.
 */
package app.tls

import android.net.http.X509TrustManagerExtensions
import app.main.AppUtils
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

public class TrustManagerChainCleaner(
  private val trustManager: X509TrustManager,
  private val extensions: X509TrustManagerExtensions
) : AppUtils() {
  override fun resolveItems(hostname: String, chain: List<Certificate>): List<Certificate> {
    // Precondition: every element must be an `X509Certificate`. The chain is always checked with
    // the auth type "RSA".
    @Suppress("UNCHECKED_CAST")
    val chainArray = (chain as List<X509Certificate>).toTypedArray()
    try {
      return extensions.checkServerTrusted(chainArray, "RSA", hostname)
    } catch (ce: CertificateException) {
      val peerUnverifiedException = SSLPeerUnverifiedException(ce.message)
      peerUnverifiedException.initCause(ce)
      throw peerUnverifiedException
    }
  }

  override fun equals(other: Any?): Boolean {
    return other is TrustManagerChainCleaner && other.trustManager === this.trustManager
  }

  /**
   * Identity hash of the wrapped trust manager, consistent with the identity check in `equals`.
   */
  override fun hashCode(): Int {
    return System.identityHashCode(trustManager)
  }
}
