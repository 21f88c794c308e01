/*
 * Drives MainActivity under Robolectric against the test server. It checks that deep links, push
 * intents, the in-app banner and the bottom tabs each land on the expected screen. It also checks
 * that the version thresholds served by the server produce the right update notice. Each test
 * optionally signs in, launches the activity with or without an intent, and waits for a known
 * text. Version tests first rewrite the server's version table, and the @After method restores it.
 */
package com.midedor.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.midedor.testing.AppTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Message
import stubs.now

/** Routes into the app (deep links, push intents, the in-app banner, bottom tabs) and the update notices. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppRouterTest : AppTest() {
    /**
     * An empty compose rule, because the activity is started by launch rather than by the rule, so
     * each test can choose its intent and sign-in state first.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    private val general = "c0000000-0000-4000-8000-000000000001"
    /**
     * Read when the test instance is built, before any test changes the store, so closeAndRestore
     * can put it back.
     */
    private val seedVersions = server.store.versions

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Signs in before the activity starts so it comes up signed in. It then waits up to ten
     * seconds for firstText as proof the first screen is shown.
     */
    private fun launch(intent: Intent? = null, signedIn: Boolean = true, firstText: String = "Общий чат"): ActivityScenario<MainActivity> {
        if (signedIn) signIn()
        // A given intent gets MainActivity set as its target, so tests can pass bare ACTION_VIEW
        // or extras-only intents.
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch(intent.setClass(ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        compose.waitUntilAtLeastOneExists(hasText(firstText), 10_000)
        return scenario
    }

    /**
     * Only the android thresholds vary; the ios entry is fixed. The defaults are 1.0.0 for min and
     * blockBelow and 1.0.130 for recommended, so a test changes just the thresholds it needs.
     */
    private fun androidVersions(min: String = "1.0.0", recommended: String = "1.0.130", blockBelow: String = "1.0.0") {
        server.store.versions = kotlinx.serialization.json.Json.parseToJsonElement(
            """{"ios":{"min":"1.0.0","recommended":"1.0.0","blockBelow":"1.0.0"},""" +
                """"android":{"min":"$min","recommended":"$recommended","blockBelow":"$blockBelow"}}""",
        ).let { it as kotlinx.serialization.json.JsonObject }
    }

    @Test
    fun deepLinkOpensTheChatRoom() {
        // The link names the channel and message 1003 in its fragment. The wait is on the room's
        // own text rather than the default chat title, which the chat list also shows.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/chat/$general#msg-1003")), firstText = "Сообщение...")
        // The channel title is then checked inside the room.
        compose.onNodeWithText("Общий чат").assertExists()
    }

    @Test
    fun pushIntentOnARunningActivityOpensThePost() {
        val scenario = launch()
        // A comment_reply push carrying a post id, as a tapped notification would deliver it.
        val push = Intent().putExtra("notification_type", "comment_reply")
            .putExtra("notification_post_id", "f0000000-0000-4000-8000-000000000002")
        // onNewIntent is protected, so it is called by reflection to imitate a push reaching an
        // activity that is already running, instead of a fresh launch.
        scenario.onActivity { activity ->
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(activity, push)
        }
        // Text from that post's page shows the route reached the post.
        compose.waitUntilAtLeastOneExists(hasText("Хорошее упражнение"), 10_000)
    }

    @Test
    fun bannerForAMessageInAnotherChannelOpensIt() {
        launch()
        // The server can push message.new only once the app's socket is open.
        compose.waitUntil(10_000) { socketOpen() }
        server.store.tx {
            // The message is stored in the server state and sent over the socket as message.new
            // while the app shows the chat list, not the channel.
            val m = Message(nextMessageId++, general, "00000000-0000-4000-8000-000000000001", "Загляните в чат", "text",
                null, null, null, now(), null, null, "", null)
            messages[m.id] = m
            sendMessage("message.new", m)
        }
        // The banner shows the sender name. Tapping it must open the channel, which is proven by
        // the room's text appearing.
        compose.waitUntilAtLeastOneExists(hasText("Администратор"), 10_000)
        compose.onNodeWithText("Администратор").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Сообщение..."), 10_000)
        // Deletes every message with id 1007 or higher, including the one added here, so later
        // tests start from the earlier messages.
        server.store.tx { messages.keys.removeIf { it >= 1007 } }
    }

    @Test
    fun bottomTabsSwitchBetweenFeedProfileAndChats() {
        launch()
        compose.onNodeWithText("Лента").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Утреннее дыхание"), 10_000)
        compose.onNodeWithText("Профиль").performClick()
        compose.waitUntilAtLeastOneExists(hasText("Ирина"), 10_000)
        // This text can match more than one node on screen, so the last match is clicked.
        compose.onAllNodesWithText("Чаты").onLast().performClick()
        compose.waitUntilAtLeastOneExists(hasText("Общий чат"), 10_000)
    }

    @Test
    fun versionBelowBlockBelowShowsTheBlockingDialogThatOpensTheStore() {
        // All three thresholds are set to 9.0.0, so the blockBelow check shows the blocking dialog
        // on the first screen.
        androidVersions(min = "9.0.0", recommended = "9.0.0", blockBelow = "9.0.0")
        launch(signedIn = false, firstText = "Требуется обновление")
        compose.onNodeWithText("Обновить в Play Store").performClick()
        // Robolectric records started activities instead of launching them. The next one recorded
        // must be the store page for the app's package.
        val opened = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals("market://details?id=com.midedor.app", opened.dataString)
    }

    @Test
    fun versionBelowMinShowsTheSoftBanner() {
        // min and recommended are raised but blockBelow stays at 1.0.0, so only the soft banner
        // shows, naming the recommended version.
        androidVersions(min = "9.0.0", recommended = "9.1.0")
        // The launch itself is the assertion: waitUntilAtLeastOneExists throws if the banner text
        // does not appear within ten seconds.
        launch(signedIn = false, firstText = "Доступно обновление: версия 9.1.0")
    }

    @Test
    fun recommendedUpdatePopupCanBePutOff() {
        // Only recommended is raised while min and blockBelow stay at 1.0.0, so the popup is what
        // appears.
        androidVersions(recommended = "9.0.0")
        launch(signedIn = false, firstText = "Вышла новая версия приложения. Рекомендуем обновиться для получения улучшений и исправлений.")
        compose.onNodeWithText("Позже").performClick()
        // Waits until the put-off button is gone, meaning the popup has closed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Позже").fetchSemanticsNodes().isEmpty() }
        val prefs = ApplicationProvider.getApplicationContext<android.app.Application>()
            .getSharedPreferences("update_prompt_prefs", 0)
        // Putting the prompt off stores a timestamp; any value above zero shows it was written.
        assertTrue(prefs.getLong("lastUpdatePromptAt", 0L) > 0L)
    }

    @After
    fun closeAndRestore() {
        scenario?.close()
        // Puts back the version table read at construction so later tests see the seeded versions.
        server.store.versions = seedVersions
    }
}
