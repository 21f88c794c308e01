package com.midedor.app

import com.midedor.app.jobs.JobManager
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The program's start against the stand-in server: MidedorApp.onCreate, then MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MidedorAppStartTest {
    companion object {
        private lateinit var server: StubServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            server = StubServer.start()
            System.setProperty("midedor.baseUrl", server.baseUrl)
            System.setProperty("midedor.wsUrl", server.wsUrl)
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    @After
    fun tearDown() = stopKoin()

    @Test
    fun appStartsOnTheConfiguredServerAndMainActivityResumes() {
        assertEquals(server.baseUrl, MidedorApp.baseUrl)
        assertNotNull(GlobalContext.get().getOrNull<JobManager>())
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
