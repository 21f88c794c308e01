/*
 * Drives the app, signed in as the admin, from the profile to the admin panel and checks each
 * moderation step twice: first by the message or label the screen shows, then by reading the
 * server store's record of the user. Each test signs in before it launches MainActivity, so the
 * app starts with a session. The launched scenario is kept in a field and closed after each test.
 * The qualifier pins a 360×640 dp screen, so entries below the fold are reached with
 * performScrollTo.
 */
package com.midedor.app.feature.admin

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.midedor.app.MainActivity
import com.midedor.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** An admin opens the admin panel from the profile and works on a user, on a phone-sized screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class AdminPanelTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Polls for up to 10 s until at least one node has exactly this text. If the time runs out,
     * waitUntil throws and the test fails.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Null until a test launches the activity, so the cleanup closes only a scenario that was
     * opened.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() { scenario?.close() }

    private fun openAdminPanel() {
        signIn(ADMIN, ADMIN_PASSWORD)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Профиль")
        compose.onNodeWithText("Профиль").performClick()
        waitFor("Админ-панель")
        // On this screen size the panel entry lies below the fold of the profile, so it is
        // scrolled into view before the click.
        compose.onNodeWithText("Админ-панель").performScrollTo().performClick()
    }

    @Test
    fun adminOpensTheDebugLogFromItsButton() {
        signIn(ADMIN, ADMIN_PASSWORD)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor("Профиль")
        compose.onNodeWithTag("debug_fab").performClick()
        waitFor("Диагностические логи")
    }

    @Test
    fun adminSeesCountsFindsAPendingUserAndVerifiesBansAndPromotesThem() {
        // Kept as a reference into the store; the assertions below read its fields after each
        // action.
        val pending = server.store.users.values.first { it.email == "pending@example.org" }
        openAdminPanel()
        // The dashboard's figures come from the server.
        waitFor("Ожидают")
        compose.onNodeWithText("Активные").assertExists()
        // The users list, narrowed by a search.
        compose.onAllNodes(hasText("Пользователи"))[1].performClick()
        // The list has loaded once this account appears, and the search below must then hide it.
        waitFor("nofeed@example.org")
        compose.onNodeWithText("Поиск по имени или email...").performTextInput("Павел")
        // Waits for the other account to drop out of the list, which proves the search was
        // applied. A wait for the match alone could pass before any filtering.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("nofeed@example.org")).fetchSemanticsNodes().isEmpty() }
        // The user's detail.
        compose.onNodeWithText("pending@example.org").performClick()
        waitFor("Верифицировать")
        compose.onNodeWithText("Отклонить").assertExists()
        // Verify.
        compose.onNodeWithText("Верифицировать").performClick()
        waitFor("Пользователь верифицирован")
        assertEquals("verified", pending.verificationStatus)
        // Ban with a reason, then unban.
        compose.onNodeWithText("Заблокировать").performScrollTo().performClick()
        // At this point only the ban dialog's reason field takes text; onNode fails if more than
        // one node matches.
        compose.onNode(hasSetTextAction()).performTextInput("Спам")
        // The second match is the dialog's confirm button; the first is the detail screen's own
        // button behind the dialog.
        compose.onAllNodes(hasText("Заблокировать"))[1].performClick()
        // The detail button's label turns to the unban action once the ban is stored.
        waitFor("Разблокировать")
        assertNotNull(pending.bannedAt)
        assertEquals("Спам", pending.banReason)
        compose.onNodeWithText("Разблокировать").performScrollTo().performClick()
        waitFor("Пользователь разблокирован")
        assertEquals(null, pending.bannedAt)
        // Change the role.
        compose.onNodeWithText("moderator").performScrollTo().performClick()
        waitFor("Роль изменена")
        assertEquals("moderator", pending.role)
    }
}
