/*
 * Checks VersionCompare.lessThan: segments compare as numbers, so 1.9.0 is below 1.10.0, and a
 * missing segment counts as zero, so 2.1 is not below 2.1.0.
 */
package com.midedor.app.feature.version

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VersionCompareTest {
    @Test
    fun segmentsCompareAsNumbersAndMissingOnesCountAsZero() {
        assertTrue(VersionCompare.lessThan("1.9.0", "1.10.0"))
        assertFalse(VersionCompare.lessThan("1.10", "1.9.9"))
        assertFalse(VersionCompare.lessThan("2.1", "2.1.0"))
        assertTrue(VersionCompare.lessThan("2.1", "2.1.1"))
    }
}
