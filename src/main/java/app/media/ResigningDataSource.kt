/*
 * Opens media through a replaceable upstream and retries a failed open once when the caught z_2
 * has r of 401 or 403.
 */
package app.media

import android.net.Uri
import app.config.AppConstants
import b2.G_2
import b2.z_2

internal class ResigningDataSource(
    private val createUpstream: () -> b2.r,
    private val fallbackRefresh: (Long) -> Boolean,
    private val bytesReadProvider: () -> Long,
) : b2.h_2 {
    private var upstream = createUpstream()
    /**
     * Kept so that every listener can be attached again to a replacement upstream.
     */
    private val listeners = mutableListOf<G_2>()

    override fun d(transferListener: G_2) {
        listeners.add(transferListener)
        upstream.d(transferListener)
    }

    override fun k(dataSpec: b2.n_2): Long {
        val originalUrl = dataSpec.a.toString()
        val hostUrl = AppConstants.resolveUrl(originalUrl)
        val hostSpec =
            if (hostUrl == originalUrl) {
                dataSpec
            } else {
                val builder = dataSpec.a()
                builder.a = Uri.parse(hostUrl)
                builder.a()
            }
        // Signed URLs never use fallbackRefresh. On 403 they are re-signed and reopened on the
        // same upstream from the original spec, not hostSpec. Unsigned URLs rethrow on 403.
        val isSigned = "/api/v1/media/signed/" in originalUrl
        // Read before the open, and passed to fallbackRefresh on 401.
        val bytesRead = bytesReadProvider()
        val refreshFn: (Long) -> Boolean = if (isSigned) { { false } } else fallbackRefresh
        val retryOpen: ((String) -> Long)? =
            if (isSigned) {
                { signedUrl ->
                    val builder = dataSpec.a()
                    builder.a = Uri.parse(signedUrl)
                    upstream.k(builder.a())
                }
            } else {
                null
            }
        val resignFn: ((String) -> String?)? = if (isSigned) VideoCacheManager::resignSignedUrl else null
        return try {
            upstream.k(hostSpec)
        } catch (e: z_2) {
            if (e.r != 401) {
                if (e.r != 403) throw e
                if (resignFn == null || retryOpen == null) throw e
                val newUrl = resignFn(originalUrl) ?: throw e
                return retryOpen(newUrl)
            }
            // On 401 a true refresh builds a new upstream, re-adds the listeners and reopens
            // hostSpec once, and a second failure propagates. A signed URL rethrows here.
            if (!refreshFn(bytesRead.toLong())) throw e
            upstream = createUpstream()
            listeners.forEach { upstream.d(it) }
            upstream.k(hostSpec)
        }
    }

    override fun x(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ) = upstream.x(buffer, offset, length)

    override fun getUri() = upstream.getUri()

    override fun q() = upstream.q()

    override fun close() {
        upstream.close()
    }
}
