/*
 * Starts each test on the welcome screen of a signed-out app, because createAndroidComposeRule
 * launches MainActivity before the test body with no session stored. The tests cover a login the
 * server refuses at first, and a registration that waits for an administrator before the first
 * sign-in. They also cover guest reading and the legal link. Where the screen alone cannot prove a
 * result, the server store is checked inside tx blocks.
 */
package com.midedor.app.feature.auth

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onLast
import androidx.test.core.app.ApplicationProvider
import com.midedor.app.MainActivity
import com.midedor.testing.AppTest
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Auth jobs that start on the welcome screen of a signed-out app. */
@RunWith(RobolectricTestRunner::class)
class SignedOutJobsTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitFor(text: String, timeoutMs: Long = 10_000) =
        compose.waitUntil(text, timeoutMs) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Types into the text field at this index among those on screen; on the login form, index 0 is
     * the identifier and 1 the password.
     */
    private fun typeInto(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    private fun signInOnScreen(identifier: String, password: String) {
        typeInto(0, identifier)
        typeInto(1, password)
        // The last «Войти» match is taken as the submit button.
        compose.onAllNodesWithText("Войти").onLast().performClick()
    }

    @Test
    fun loginShowsTheServersRefusalThenOpensTheChatList() {
        compose.onNodeWithText("Войти").performClick()
        waitFor("Вход")
        signInOnScreen(USER, "wrong-pass-1")
        waitFor("Неверный email или пароль")
        // Only the password is cleared; the identifier stays from the first try.
        compose.onAllNodes(hasSetTextAction())[1].performTextClearance()
        typeInto(1, USER_PASSWORD)
        compose.onAllNodesWithText("Войти").onLast().performClick()
        waitFor("Общий чат")
        assertTrue(server.store.tx { sessions.values.any { it.userId == users.values.first { u -> u.email == USER }.id } })
    }

    @Test
    fun registeredUserWaitsForTheAdministratorThenSignsInWithTheIssuedPassword() {
        compose.onNodeWithText("Создать аккаунт").performClick()
        waitFor("Отправить заявку")
        typeInto(0, "Анна")
        typeInto(1, "anna@example.org")
        // The count is read once, then each toggle is looked up again by index, so every consent
        // switch on the form is clicked.
        compose.onAllNodes(isToggleable()).fetchSemanticsNodes().indices.forEach {
            compose.onAllNodes(isToggleable())[it].performScrollTo().performClick()
        }
        compose.onNodeWithText("Отправить заявку").performScrollTo().performClick()
        waitFor("Заявка отправлена")
        val anna = server.store.tx { users.values.first { it.email == "anna@example.org" } }
        assertEquals("pending", anna.verificationStatus)
        // A pending account has no password until it is verified.
        assertNull(anna.password)

        // The administrator verifies the account: the stand-in issues its first password.
        server.store.tx {
            anna.verificationStatus = "verified"
            anna.password = issuedPassword
            anna.pendingPassword = true
        }
        // The app checks every 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        waitFor("Аккаунт готов!")
        compose.onAllNodesWithText("Войти").onLast().performClick()
        waitFor("Вход")
        // Opening the login form from the ready screen must already have cleared the
        // pending-password flag on the server.
        assertEquals(false, server.store.tx { anna.pendingPassword })
        // The identifier is not typed again; only the password goes in.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("welcome-2025")
        compose.onAllNodesWithText("Войти").onLast().performClick()
        waitFor("Общий чат")
    }

    @Test
    fun guestReadsTheFeedWithoutASession() {
        compose.onNodeWithText("Продолжить как гость").performClick()
        waitFor("Лента")
        // Reading as a guest creates no session.
        assertTrue(server.store.tx { sessions.isEmpty() })
    }

    @Test
    fun welcomeLegalLinkOpensTheTermsPage() {
        compose.onNodeWithText("Условия").performSemanticsAction(SemanticsActions.OnClick)
        val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        // Walks the started activities until one has a view intent; first throws if the sequence
        // ends with none.
        val opened = generateSequence { app.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // The view intent must carry the address of the terms page.
        assertEquals("https://speech-app.example/legal/terms", opened.dataString)
    }
}
