package com.midedor.app.feature.profile

import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.midedor.app.MainActivity
import com.midedor.app.cache.OfflineCacheFlags
import com.midedor.app.monitoring.DebugLog
import com.midedor.app.viewmodel.ProfileViewModel
import com.midedor.testing.AppTest
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

private fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) = waitUntil(10_000) {
    onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Waits for [condition], running what the main looper holds between checks: replies that come back
 * on it (a view model's next request, its state) stay queued under compose.waitUntil alone.
 */
private fun ComposeTestRule.untilIdle(condition: () -> Boolean) = waitUntil(10_000) {
    shadowOf(Looper.getMainLooper()).idle()
    condition()
}

/** Signs in, starts MainActivity and opens the Профиль tab. */
private fun openProfile(compose: ComposeTestRule, email: String, signIn: () -> Unit): ActivityScenario<MainActivity> {
    signIn()
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    compose.waitFor("Профиль")
    compose.onNodeWithText("Профиль").performClick()
    compose.waitFor(AppTest.server.store.users.values.first { it.email == email }.name)
    return scenario
}

/** Profile entries tried from the profile tab: data export and other sessions, the About dialog, the debug log. */
@RunWith(RobolectricTestRunner::class)
class ProfileEntriesTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun closeActivity() { scenario?.close() }

    @Test
    fun dataExportIsRequestedAndOtherSessionsEnd() {
        val me = server.store.users.values.first { it.email == USER }
        fun liveSessions() = server.store.tx { sessions.values.filter { it.userId == me.id && !it.revoked }.map { it.id }.toSet() }
        // A first sign-in leaves a session of its own; the app then signs in again.
        signIn()
        val others = liveSessions()
        scenario = openProfile(compose, USER) { signIn() }
        compose.waitFor("Завершить все другие сессии")
        compose.onNodeWithText("Завершить все другие сессии").performScrollTo().performClick()
        compose.untilIdle { liveSessions().let { live -> live.size == 1 && live.none { it in others } } }
        compose.onNodeWithText("Запросить экспорт данных").performScrollTo().performClick()
        compose.waitUntil(10_000) { server.store.tx { me.exports.size } == 1 }
    }

    @Test
    fun aboutDialogOpens() {
        scenario = openProfile(compose, USER) { signIn() }
        compose.onNodeWithText("О приложении").performScrollTo().performClick()
        compose.waitFor("© 2026 ИП Иванова А.С.")
    }

    @Test
    fun debugLogFiltersByCategoryAndShowsTheSessionCounters() {
        DebugLog.record(DebugLog.Category.MEDIA, "media entry of the test")
        scenario = openProfile(compose, ADMIN) { signIn(ADMIN, ADMIN_PASSWORD) }
        compose.onNodeWithText("Диагностические логи").performScrollTo().performClick()
        compose.waitFor("Счётчики сессии")
        compose.onNodeWithText("HTTP 2xx").assertExists()
        // The admin's own requests fill the log with NETWORK entries; the MEDIA chip keeps only its category.
        compose.waitFor("[NETWORK]", substring = true)
        compose.onNodeWithText("MEDIA").performClick()
        compose.waitFor("media entry of the test", substring = true)
        compose.onNodeWithText("[NETWORK]", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Все").performClick()
        compose.waitFor("[NETWORK]", substring = true)
    }
}

/** Profile entries with the server gone: these tests stop the stand-in and bring it back on the same port. */
@RunWith(RobolectricTestRunner::class)
class ProfileOfflineEntriesTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private var scenario: ActivityScenario<MainActivity>? = null
    private var downPort: Int? = null

    private fun serverDown() {
        downPort = server.port
        server.stop()
    }

    /** A new stand-in on the old port, holding the old one's sessions so the signed-in app goes on. */
    private fun serverBack() {
        val old = server
        server = StubServer.start(mapOf("port" to downPort.toString(), "longPollMs" to "200", "transcodeMs" to "200"))
        downPort = null
        server.store.tx {
            sessions.putAll(old.store.sessions)
            access.putAll(old.store.access)
            refreshes.putAll(old.store.refreshes)
        }
    }

    @After
    fun closeActivity() {
        scenario?.close()
        if (downPort != null) serverBack()
    }

    @Test
    fun offlineCacheSwitchesAreStoredAndTheProfileSwitchKeepsTheCachedProfileOut() {
        scenario = openProfile(compose, USER) { signIn() }
        compose.onNodeWithTag("flag.offline_cache_feed").performScrollTo().performClick()
        compose.onNodeWithTag("flag.offline_cache_profile").performScrollTo().performClick()
        compose.waitForIdle()
        val flags = koin.get<OfflineCacheFlags>()
        assertFalse(flags.feed)
        assertFalse(flags.profile)
        serverDown()
        val profile = koin.get<ProfileViewModel>()
        compose.untilIdle { profile.uiState.error != null }
        assertNull(profile.uiState.profile)
    }

    @Test
    fun failedBlockedUsersLoadOffersRetry() {
        scenario = openProfile(compose, USER) { signIn() }
        serverDown()
        compose.onNodeWithText("Заблокированные").performScrollTo().performClick()
        compose.waitFor("Не удалось загрузить список")
        serverBack()
        compose.onNodeWithText("Повторить").performClick()
        compose.waitFor("Нет заблокированных пользователей")
    }
}
