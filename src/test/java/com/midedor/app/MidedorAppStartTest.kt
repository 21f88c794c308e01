/*
 * Starts the real application and MainActivity under Robolectric against the test server. It
 * checks the startup wiring and the signed-out first screen.
 */
package com.midedor.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.midedor.app.jobs.JobManager
import com.midedor.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The program's start against the stand-in server: MidedorApp.onCreate, then MainActivity shows the welcome screen. */
@RunWith(RobolectricTestRunner::class)
class MidedorAppStartTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun appStartsOnTheConfiguredServerAndShowsTheWelcomeScreen() {
        // MidedorApp must point at the test server's address.
        assertEquals(server.baseUrl, MidedorApp.baseUrl)
        // JobManager must be registered in Koin by the time startup ends.
        assertNotNull(koin.getOrNull<JobManager>())
        // The welcome screen offers sign-in, account creation and guest entry.
        compose.onNodeWithText("Войти").assertExists()
        compose.onNodeWithText("Создать аккаунт").assertExists()
        compose.onNodeWithText("Продолжить как гость").assertExists()
        // The offline notice must be absent while the server is up.
        compose.onNodeWithText("Нет подключения к интернету").assertDoesNotExist()
    }
}
