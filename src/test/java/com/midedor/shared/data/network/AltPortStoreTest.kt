/*
 * Tests AltPortStore's URL port rewriting and its switch to another port after three consecutive
 * connection failures, with the chosen port sent to persistSink.
 */
package com.midedor.shared.data.network

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AltPortStoreTest {
    @After
    fun tearDown() {
        // AltPortStore is a process-wide object, so each test ends with a no-op sink and a reset
        // to keep its state out of the next test.
        AltPortStore.persistSink = { }
        AltPortStore.reset()
    }

    @Test
    fun urlsGetTheCurrentPortExceptLoopbackHosts() {
        // A URL with no port gets the current one inserted before the path, keeping the query.
        assertEquals("wss://api.test:8443/ws?x=1", AltPortStore.rewritePort("wss://api.test/ws?x=1", 8443))
        // For https, port 443 is the default, so it is removed from the URL.
        assertEquals("https://api.test/api/v1", AltPortStore.rewritePort("https://api.test:8443/api/v1", 443))
        // Loopback hosts keep their own port whatever the current one is.
        assertEquals("http://localhost:8080/api", AltPortStore.rewritePort("http://localhost:8080/api", 443))
    }

    @Test
    fun threeFailuresInARowSwitchPortAndASuccessResetsTheRun() {
        val saved = mutableListOf<Int>()
        AltPortStore.reset()
        AltPortStore.persistSink = { saved += it }
        repeat(2) { AltPortStore.noteFailure() }
        // A success between failures restarts the count, so the next two failures do not switch.
        AltPortStore.noteSuccess()
        repeat(2) { assertFalse(AltPortStore.noteFailure()) }
        // The third consecutive failure returns true, moves currentPort to 443 and persists it
        // exactly once.
        assertTrue(AltPortStore.noteFailure())
        assertEquals(443, AltPortStore.currentPort)
        assertEquals(listOf(443), saved)
    }
}
