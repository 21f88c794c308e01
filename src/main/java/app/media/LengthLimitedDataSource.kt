/*
 * Serves one logical read over b2.h_2 as a series of upstream opens, each no longer than maxLength
 * bytes, while tracking the absolute position and the bytes left.
 */
package app.media

import b2.G_2

/**
 * Reads from [upstream] in chunks of at most [maxLength] bytes, reopening it
 * at the current position whenever a chunk is used up.
 */
internal class LengthLimitedDataSource(
    private val upstream: b2.h_2,
    private val maxLength: Long,
) : b2.h_2 {

    /**
     * This is an absolute position that starts at the spec's f, not a count from zero. For
     * remaining, -1 means unbounded.
     */
    private var bytesRead    = 0L
    private var remaining    = -1L
    private var currentLimit = 0L
    private var isOpen       = false
    private var nextSource: b2.n_2? = null

    override fun getUri() = upstream.getUri()
    override fun q() = upstream.q()
    override fun d(transferListener: G_2) = upstream.d(transferListener)

    override fun k(dataSpec: b2.n_2): Long {
        nextSource = dataSpec
        bytesRead  = dataSpec.f
        remaining  = dataSpec.g
        isOpen     = true
        reopenAtOffset()
        // Returns the requested length, or -1, rather than the value from the upstream open.
        return remaining
    }

    /**
     * Example: with maxLength 1000, f 500 and g 2500, the windows are 500 (len 1000), 1500 (len
     * 1000) and 2500 (len 500). After those, remaining reaches 0 and x returns -1.
     */
    private fun reopenAtOffset() {
        val ds = nextSource ?: return
        var len = maxLength
        if (remaining != -1L) len = minOf(remaining, len)
        val builder = ds.a()
        builder.f = bytesRead
        builder.g = len
        upstream.k(builder.a())
        currentLimit = len
    }

    override fun x(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        if (remaining == 0L) return -1
        if (currentLimit == 0L) {
            upstream.close()
            if (remaining == 0L) return -1
            reopenAtOffset()
        }
        val toRead = minOf(length.toLong(), currentLimit).toInt()
        val read   = upstream.x(buffer, offset, toRead)
        // An early end from upstream ends the whole read, even when remaining was unbounded.
        if (read == -1) {
            currentLimit = 0L
            remaining    = 0L
            return -1
        }
        bytesRead    += read
        currentLimit -= read
        if (remaining != -1L) remaining -= read
        return read
    }

    override fun close() {
        if (isOpen) {
            upstream.close()
            isOpen = false
        }
    }
}
