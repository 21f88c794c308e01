package com.midedor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.midedor.app.jobs.JobManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

/** The program's start against the stand-in server: MidedorApp.onCreate, then MainActivity shows the welcome screen. */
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

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsOnTheConfiguredServerAndShowsTheWelcomeScreen() {
        assertEquals(server.baseUrl, MidedorApp.baseUrl)
        assertNotNull(GlobalContext.get().getOrNull<JobManager>())
        compose.onNodeWithText("Войти").assertExists()
        compose.onNodeWithText("Создать аккаунт").assertExists()
        compose.onNodeWithText("Продолжить как гость").assertExists()
    }
}
