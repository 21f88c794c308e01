/*
 * Checks that screens built before a sign-in on screen, or kept across a logout, show the data of
 * the account signed in now. The cases are chat list unread counts and mutes, feed likes, the
 * profile and consultation form, the login form during a slow logout, and the token used by the
 * video cache. Each test launches MainActivity and signs in through the welcome screen and the
 * login form, while server data is changed directly inside tx blocks. resetServer then undoes what
 * the tests add: sessions, mutes, the admin's status text, posts whose id starts with "p-", and
 * messages from firstNewMessage on.
 */
package com.midedor.app.feature.auth

import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.SemanticsMatcher
import androidx.media3.datasource.DataSpec
import androidx.test.core.app.ActivityScenario
import com.midedor.app.MainActivity
import com.midedor.app.media.ExoPlayerCacheHolder
import com.midedor.shared.data.api.MediaApi
import com.midedor.testing.AppTest
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Message
import stubs.Post
import stubs.now

/** Screens made before a sign-in on screen (or kept across a logout) show the account signed in now. */
@RunWith(RobolectricTestRunner::class)
class AccountSwitchTest : AppTest() {
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Id of the channel that serves as the key for mutes and as the channel of the message sent
     * live.
     */
    private val general = "c0000000-0000-4000-8000-000000000001"
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * JUnit makes a new instance for each test, so this reads the next message id before that test
     * adds any. resetServer removes every message at or above it.
     */
    private val firstNewMessage = server.store.tx { nextMessageId }

    private fun account(email: String) = server.store.tx { users.values.first { it.email == email } }

    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * With unmerged, the unmerged semantics tree is searched, so a text inside a card that merges
     * its children, such as a like count, can be matched on its own.
     */
    private fun waitFor(matcher: SemanticsMatcher, unmerged: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher, unmerged).fetchSemanticsNodes().isNotEmpty() }

    private fun waitFor(text: String) = waitFor(hasText(text))

    /** Scrolls the feed to the card of post [id] once the feed has it. */
    private fun showCard(id: String) = compose.waitUntil(10_000) {
        // performScrollToNode throws while the list or the card is not there yet; runCatching
        // turns that into false so waitUntil tries again.
        runCatching { compose.onNodeWithTag("feed_posts_list").performScrollToNode(hasTestTag("feed_post_card_$id")) }.isSuccess
    }

    /**
     * Needs a launched scenario; the back press goes through the activity's dispatcher, as a
     * system back would.
     */
    private fun back() = scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Welcome screen → "Войти" → the form, filled in. */
    private fun openLoginForm(identifier: String, password: String) {
        waitFor("Продолжить как гость")
        compose.onNodeWithText("Войти").performClick()
        waitFor("Вход")
        // The first field may already hold text, so it is cleared before the identifier goes in.
        // The password field is typed into as it is.
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(identifier)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
    }

    /** Sends the login form once it can be sent (not while a logout is still running) and waits for the chat list. */
    private fun submitLogin() {
        // The submit button stays disabled while a logout is still running; waiting for an enabled
        // «Войти» keeps the click from being lost.
        waitFor(hasText("Войти") and isEnabled())
        // Checks that the form is still showing and has not been replaced by the welcome screen.
        compose.onNodeWithText("Вход").assertExists()
        // More than one node carries «Войти», and the last match is taken as the submit button.
        compose.onAllNodesWithText("Войти").onLast().performClick()
        waitFor("Общий чат")
    }

    private fun signInOnScreen(identifier: String = USER, password: String = USER_PASSWORD) {
        openLoginForm(identifier, password)
        submitLogin()
    }

    private fun openProfile() {
        compose.onNodeWithText("Профиль").performClick()
        waitFor("Сменить пароль")
    }

    private fun tapLogout() = compose.onNodeWithText("Выйти").performScrollTo().performClick()

    private fun confirmLogout() {
        // The last «Выйти» is the confirm dialog's button, not the profile's entry.
        compose.onAllNodesWithText("Выйти").onLast().performClick()
        waitFor("Продолжить как гость")
    }

    @After
    fun resetServer() {
        // The activity closes first; one tx then reverts every server change the tests make.
        scenario?.close()
        server.store.tx {
            sessions.values.forEach { revoke(it) }
            users.values.forEach { it.mutes.clear() }
            account(ADMIN).statusText = null
            // Only posts that tests add carry the "p-" prefix, such as "p-like".
            posts.keys.removeIf { it.startsWith("p-") }
            messages.keys.removeIf { it >= firstNewMessage }
        }
    }

    @Test
    fun chatListCountsUnreadAndShowsMutesOfTheAccountSignedInOnScreen() {
        // The mute ends a day from now, so it stays active for the whole test.
        server.store.tx { account(USER).mutes[general] = Instant.now().plus(1, ChronoUnit.DAYS) }
        launch()
        signInOnScreen()
        waitFor(hasContentDescription("Уведомления отключены"))
        // Waits until the app holds a live connection as USER; an event sent before that would not
        // reach the screen.
        compose.waitUntil(10_000) { server.store.tx { conns.any { it.userId == account(USER).id } } }
        server.store.tx {
            // nextMessageId++ gives the message an id at or above firstNewMessage, so resetServer
            // removes it.
            val m = Message(nextMessageId++, general, account(ADMIN).id, "Живое сообщение", "text", null, null, null, now(), null, null, "", null)
            messages[m.id] = m
            sendMessage("message.new", m)
        }
        waitFor("Живое сообщение")
        waitFor("4") // unread in the general channel: 3 + 1
    }

    @Test
    fun feedReadAsAGuestShowsTheLikesOfTheAccountSignedInAfterwards() {
        val post = Post("p-like", "Лайк после входа", "<p>Лайк после входа</p>", account(ADMIN).id, emptyList(), false, false,
            Instant.now().minusSeconds(60), emptyList())
        // The post starts liked by USER only, so a guest sees a count of 1.
        server.store.tx { posts[post.id] = post; post.likes += account(USER).id }
        // Matches any node inside this post's card.
        val card = hasAnyAncestor(hasTestTag("feed_post_card_${post.id}"))
        launch()
        compose.onNodeWithText("Продолжить как гость").performClick()
        showCard(post.id)
        waitFor(hasText("1") and card, unmerged = true)
        // The second like is added while the guest view is showing; a count of 2 after the sign-in
        // shows the feed was loaded again.
        server.store.tx { post.likes += account(ADMIN).id }
        // Back leaves the guest feed for the welcome screen, where openLoginForm expects to start.
        back()
        signInOnScreen()
        compose.onNodeWithText("Лента").performClick()
        showCard(post.id)
        waitFor(hasText("2") and card, unmerged = true)
        // Liked by this account, so a tap takes the like back.
        compose.onNode(hasContentDescription("Лайк") and card).performClick()
        compose.waitUntil(10_000) { server.store.tx { account(USER).id !in post.likes } }
    }

    @Test
    fun profileAndConsultationFormFollowTheAccountSignedInOnScreen() {
        launch()
        signInOnScreen()
        openProfile()
        compose.onNodeWithText("Записаться на консультацию").performScrollTo().performClick()
        // The consultation form opens with a text field holding «Ирина» while USER is signed in.
        waitFor(hasText("Ирина") and hasSetTextAction())
        back()
        tapLogout()
        confirmLogout()
        signInOnScreen(ADMIN, ADMIN_PASSWORD)
        openProfile()
        waitFor("Администратор")
        // After the admin signs in, no node may still show USER's «Ирина».
        assertTrue(compose.onAllNodesWithText("Ирина").fetchSemanticsNodes().isEmpty())
        // The status changes on the server only; switching tabs and opening the profile again must
        // load it.
        server.store.tx { account(ADMIN).statusText = "На связи до 18:00" }
        compose.onNodeWithText("Чаты").performClick()
        openProfile()
        waitFor("На связи до 18:00")
    }

    @Test
    fun loginFormOpenedFromTheWelcomeScreenDuringASlowLogoutStays() {
        signIn()
        launch()
        waitFor("Общий чат")
        openProfile()
        tapLogout()
        // The stand-in has no setting for a slow answer: while the test holds its state, it answers
        // no call, so logout's server call waits until the login form is open.
        server.store.tx {
            // Both steps run while the test holds the store, so the logout's server call is
            // answered only after the login form is open.
            confirmLogout()
            openLoginForm(USER, USER_PASSWORD)
        }
        submitLogin()
    }

    @Test
    fun videoCacheServesWithTheTokenAfterSigningInAgain() {
        signIn()
        launch()
        waitFor("Общий чат")
        openProfile()
        tapLogout()
        confirmLogout()
        signInOnScreen()
        // Uploads through MediaApi with the token of the new sign-in and takes the URL of the
        // stored file.
        val url = runBlocking { koin.get<MediaApi>().uploadDocument("clip".toByteArray(), "clip.txt").url }
        // The factory must exist after signing in again; the data source reads the URL through the
        // player's cache.
        val source = ExoPlayerCacheHolder.cacheDataSourceFactory()!!.createDataSource()
        source.open(DataSpec(Uri.parse(url)))
        val bytes = ByteArray(4)
        var read = 0
        // Reads until all four bytes are in. check fails on end of input or a zero-byte read, so
        // the loop cannot run for ever.
        while (read < bytes.size) read += source.read(bytes, read, bytes.size - read).also { check(it > 0) }
        source.close()
        assertEquals("clip", String(bytes))
    }
}
