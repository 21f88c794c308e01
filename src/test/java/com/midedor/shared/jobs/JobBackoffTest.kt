/*
 * Checks JobBackoff.nextDelayMs: the fixed delay schedule per attempt number and the spread added
 * by jitter.
 */
package com.midedor.shared.jobs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JobBackoffTest {
    @Test
    fun delaysGrowPerAttemptStopAtFourHoursAndJitterStaysWithinTheFraction() {
        // Attempts below 1 share the 5 s floor; then 30 s, 5 min and 30 min; from attempt 4 on the
        // delay stays at the 4 h cap.
        assertEquals(
            listOf(5_000L, 5_000L, 30_000L, 300_000L, 1_800_000L, 14_400_000L, 14_400_000L),
            listOf(-1, 0, 1, 2, 3, 4, 9).map { JobBackoff.nextDelayMs(it, jitterFraction = 0.0) },
        )
        val jittered = List(200) { JobBackoff.nextDelayMs(1) }
        // Default jitter stays within ±25% of 30 000 ms, that is 22 500 to 37 500, and over 200
        // draws lands on both sides of the base.
        assertTrue(jittered.all { it in 22_500L..37_500L })
        assertTrue(jittered.any { it < 30_000L } && jittered.any { it > 30_000L })
    }
}
