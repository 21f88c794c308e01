/*
 * Builds time-ordered UUID strings in version 7 layout. Under the lock, the timestamp and 12-bit
 * counter advance together so that successive calls on one instance get strictly increasing (ms,
 * seq) pairs. Fresh random bytes fill the variant and tail, and everything is printed as
 * zero-padded hex groups.
 */
package com.midedor.shared.util

import java.security.SecureRandom

/**
 * UUIDv7 — 48-bit ms timestamp + 12-bit monotonic counter (rand_a) +
 * 62-bit random, with sub-ms ordering preserved via the 12-bit counter.
 */
internal class UuidV7Generator {
    private val lock = Any()
    private val random = SecureRandom()
    private var lastMs = 0L
    private var lastSeq = 0

    fun next(): String {
        val (ms, seq) = synchronized(lock) {
            val now = System.currentTimeMillis()
            if (now > lastMs) {
                lastMs = now; lastSeq = 0
            } else {
                // Same ms (or clock skew backwards) → continue monotonically.
                lastSeq += 1
                // If 4096 ids land in one millisecond, the counter would overflow 12 bits. The
                // timestamp then moves one ms ahead of the clock and the counter restarts, e.g.
                // seq 0xFFF followed by lastMs+1 with seq 0.
                if (lastSeq > 0xFFF) {
                    lastMs += 1
                    lastSeq = 0
                }
            }
            lastMs to lastSeq
        }
        // The top 32 of the 48 timestamp bits; msLow keeps the bottom 16.
        val msHigh = (ms ushr 16) and 0xFFFFFFFFL
        val msLow = ms and 0xFFFFL
        val rand = ByteArray(8).also { random.nextBytes(it) }
        val varByte = ((rand[0].toInt() and 0xFF) shl 8) or (rand[1].toInt() and 0xFF)
        // Keeps 14 random bits and forces the top two to binary 10. The value falls in
        // 0x8000..0xBFFF, so this group starts with 8, 9, a or b.
        val varBits = (varByte and 0x3FFF) or 0x8000
        // The six remaining random bytes become the final 12 hex digits.
        val tail = rand.copyOfRange(2, 8).joinToString("") {
            ((it.toInt() and 0xFF).toString(16)).padStart(2, '0')
        }
        return buildString {
            append(msHigh.toString(16).padStart(8, '0'))
            append('-')
            append(msLow.toString(16).padStart(4, '0'))
            append('-')
            append('7')
            append(seq.toString(16).padStart(3, '0'))
            append('-')
            append(varBits.toString(16).padStart(4, '0'))
            append('-')
            append(tail)
        }
    }
}
