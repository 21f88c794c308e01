package uuid

import java.security.SecureRandom

/**
 * UUID v7 generator: 48-bit unix ms timestamp, version nibble 7, 12-bit
 * monotonic counter, variant bits + 14 random bits, 48 random bits.
 */
class UuidV7Generator {
    val random = SecureRandom()

    var lastTimestamp = 0L
    var clockSequence = 0
    val lock = Any()

    fun nextUuid(): String {
        // The lock makes each (timestamp, counter) pair unique across threads; the random bits
        // below are drawn outside it.
        val (timestamp, seq) = synchronized(lock) {
            val now = System.currentTimeMillis()
            when {
                // Same ms — bump the counter so we don't duplicate.
                now == lastTimestamp -> {
                    clockSequence++
                    if (clockSequence > 0xFFF) {
                        // 4096 ids within the same ms — overflow into the
                        // next ms rather than blocking the caller.
                        lastTimestamp += 1
                        // The counter holds 12 bits (0..0xFFF). After 4096 ids lastTimestamp runs
                        // one ms ahead of the clock, so the next calls take the now <
                        // lastTimestamp branch until the clock catches up.
                        clockSequence = 0
                    }
                }

                // Clock went backward (NTP step etc) — keep last known ts.
                now < lastTimestamp -> {
                    clockSequence++
                    if (clockSequence > 0xFFF) {
                        lastTimestamp += 1
                        clockSequence = 0
                    }
                }

                // Forward progress — fresh counter.
                else -> {
                    lastTimestamp = now
                    clockSequence = 0
                }
            }
            lastTimestamp to clockSequence
        }

        val randomBytes = ByteArray(8)
        random.nextBytes(randomBytes)
        val rand16 = ((randomBytes[0].toInt() and 0xFF) shl 8) or
                (randomBytes[1].toInt() and 0xFF)
        // This sets the top two bits to 10 and keeps 14 random bits, so the value is
        // 0x8000..0xBFFF and its first hex digit is 8, 9, a or b.
        val rand14 = 0x8000 or (rand16 and 0x3FFF)
        val rand48 = randomBytes.copyOfRange(2, 8).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

        return buildString(36) {
            // These are the top 32 of the 48 timestamp bits. For example, 0x0123456789AB gives
            // "01234567" here and "89ab" on the next append.
            append(timestamp.ushr(16).toUInt().toString(16).padStart(8, '0'))
            append('-')
            append((timestamp and 0xFFFF).toUInt().toString(16).padStart(4, '0'))
            append("-7") // version nibble
            append((seq and 0xFFF).toString(16).padStart(3, '0'))
            append('-')
            append(rand14.toUInt().toString(16).padStart(4, '0'))
            append('-')
            append(rand48)
        }
    }
}
