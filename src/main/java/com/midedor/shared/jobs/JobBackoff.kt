package com.midedor.shared.jobs

import kotlin.random.Random

/** 
 * Backoff policy for job retry attempts.
 * 
 * Uses increasing delays with optional jitter.
 */
object JobBackoff {
    private val BASE_DELAYS_MS = listOf(
        5_000L,           // attempt 0: 5 seconds
        30_000L,          // attempt 1: 30 seconds
        5 * 60_000L,      // attempt 2: 5 minutes
        30 * 60_000L,     // attempt 3: 30 minutes
        4 * 60 * 60_000L, // attempt 4: 4 hours (max)
    )

    /**
     * Calculate next retry delay with backoff and jitter.
     * 
     * @param attempt Current attempt number (0-indexed)
     * @param jitterFraction Jitter range as fraction (0.0 = no jitter, 0.25 = ±25%)
     * @return Delay in milliseconds before next retry
     */
    fun nextDelayMs(
        attempt: Int,
        jitterFraction: Double = 0.25,
    ): Long {
        // Negative attempts are treated as attempt 0.
        val safeAttempt = attempt.coerceAtLeast(0)
        
        // Get base delay (cap at maximum)
        val baseDelay = if (safeAttempt < BASE_DELAYS_MS.size) {
            BASE_DELAYS_MS[safeAttempt]
        } else {
            // Attempt 5 and above reuse the 4-hour cap.
            BASE_DELAYS_MS.last()
        }

        // Apply jitter if requested
        if (jitterFraction == 0.0) {
            return baseDelay
        }

        val jitterRange = (baseDelay * jitterFraction)
        // nextDouble() is in [0, 1), so jitter spans -range to just under +range; e.g. 30,000 ms
        // at 0.25 gives 22,500 to under 37,500 ms.
        val jitter = (jitterRange * (Random.nextDouble() - 0.5) * 2).toLong() // ±jitterFraction
        
        return baseDelay + jitter
    }
}
