/*
 * Holds the feed's UI tests, driven through MainActivity under Robolectric. FeedUiTest carries the
 * shared pieces: the compose rule, the launched activity and its closing, sign-in plus launch,
 * opening the "Лента" tab, node waits, scrolling the list by title, and seeding posts into the
 * server's store. FeedScreenTest checks search, post detail with comments, likes, the methodology
 * header card, pinning, deleting from the menu and the admin panel, and the access gate.
 * FeedPagingTest sits in its own class so that the extra page of posts it adds stays out of
 * FeedScreenTest. Actions are confirmed either in the server's store or in the node tree.
 */
package com.midedor.app.ui.feed

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.midedor.app.MainActivity
import com.midedor.testing.AppTest
import android.os.Looper
import java.time.Duration
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Post

/** The feed as a signed-in user reaches it: the bottom tab "Лента", a post, its menu. */
abstract class FeedUiTest : AppTest() {
    /**
     * Empty because launch starts MainActivity through ActivityScenario. Order 1 runs this rule
     * after any rules with a lower order.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Null until launch runs; closeActivity then has nothing to close.
     */
    private var activity: ActivityScenario<MainActivity>? = null

    /**
     * The Elvis to Unit keeps the result Unit whether or not an activity exists.
     */
    @After
    fun closeActivity() = activity?.close() ?: Unit

    /**
     * Sign-in runs before the activity starts so the first screen is the signed-in one. Tests that
     * do not use the feed tab, such as the admin panel test, call this directly.
     */
    protected fun launch(identifier: String, password: String) {
        signIn(identifier, password)
        activity = ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Waits for the tab label before clicking, since it exists only after the activity has
     * composed.
     */
    protected fun openFeed(identifier: String = USER, password: String = USER_PASSWORD) {
        launch(identifier, password)
        waitFor(hasText("Лента"))
        compose.onNodeWithText("Лента").performClick()
    }

    /**
     * onAllNodes gives an empty list instead of failing, so the lambda just polls. waitUntil
     * throws after 10,000 ms.
     */
    protected fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A substring match lets counts and partial labels such as "Найдено: 1" be found inside longer
     * text.
     */
    protected fun waitForText(text: String) = waitFor(hasText(text, substring = true))

    /**
     * The test tag of the feed list; scrolling and refreshing act on it.
     */
    protected fun list() = compose.onNodeWithTag("feed_posts_list")

    /** Scrolls the feed to the post titled [title], waiting for it to load. */
    protected fun scrollTo(title: String) =
        compose.waitUntil(10_000) { runCatching { list().performScrollToNode(hasText(title)) }.isSuccess }

    /**
     * Used with `and` to pick the like, menu or count node of one card out of many identical ones.
     */
    protected fun card(id: String) = hasAnyAncestor(hasTestTag("feed_post_card_$id"))

    /** A post of the stand-in server's admin, published [minutesAgo]. */
    protected fun addPost(title: String, minutesAgo: Long = 1, authorId: String = "00000000-0000-4000-8000-000000000001") =
        Post("p-" + title.hashCode().toUInt(), title, "<p>$title</p>", authorId, emptyList(), false, false,
            Instant.now().minusSeconds(minutesAgo * 60), emptyList()).also { server.store.tx { posts[it.id] = it } }

    /**
     * first throws NoSuchElementException when no user has that email.
     */
    protected fun userId(email: String) = server.store.users.values.first { it.email == email }.id
}

/**
 * Every test signs in, opens the app and acts only through visible nodes, except where the
 * server's store is checked.
 */
@RunWith(RobolectricTestRunner::class)
class FeedScreenTest : FeedUiTest() {
    @Test
    fun searchFiltersLoadedPosts() {
        openFeed()
        // The search filters posts that are already loaded, so the list is scrolled to make sure
        // they have arrived.
        scrollTo("Эфир в пятницу")
        compose.onNodeWithContentDescription("Поиск").performClick()
        // The text field is matched by its placeholder plus a set-text action, so the label alone
        // is not picked.
        compose.onNode(hasText("Поиск по постам...") and androidx.compose.ui.test.hasSetTextAction()).performTextInput("вслух")
        // The filter runs after a 500 ms pause in typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        waitForText("Найдено: 1")
        // Only "Чтение вслух" contains the typed word, so the other loaded post must drop out.
        compose.onNodeWithText("Эфир в пятницу").assertDoesNotExist()
        compose.onNodeWithText("Чтение вслух").assertExists()
    }

    @Test
    fun postDetailShowsCommentsAndAddsOne() {
        openFeed()
        scrollTo("Чтение вслух")
        compose.onNodeWithText("Чтение вслух").performClick()
        // The comment list loads after the post body, so the test scrolls until a seeded comment
        // is reachable.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Хорошее упражнение")) }.isSuccess }
        compose.onNodeWithText("Читайте вслух медленно, отмечая паузы.", substring = true).assertExists()
        compose.onNode(hasText("Комментарий...") and androidx.compose.ui.test.hasSetTextAction()).performTextInput("Спасибо!")
        // The send button is the last control of the screen.
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        // Success means the comment reached the server's store for that post, not only the screen.
        compose.waitUntil(5_000) { server.store.tx { comments.values.any { it.postId == "f0000000-0000-4000-8000-000000000002" && it.text == "Спасибо!" } } }
        compose.waitUntil(5_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("Спасибо!")) }.isSuccess }
    }

    @Test
    fun likeOnCardTogglesTheServersLike() {
        val p = addPost("Лайкни меня")
        openFeed()
        scrollTo(p.title!!)
        // The first click sets the like; the second, further down, clears it on the server.
        compose.onNode(hasContentDescription("Лайк") and card(p.id)).performClick()
        compose.waitUntil(5_000) { userId(USER) in p.likes }
        // The card's like count is a separate text node, which the unmerged tree exposes.
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("1") and card(p.id), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("Лайк") and card(p.id)).performClick()
        compose.waitUntil(5_000) { p.likes.isEmpty() }
    }

    @Test
    fun methodologyHeroCardOpensTheMethodologyPost() {
        openFeed()
        waitForText("О методике")
        // This label belongs to the header card, not to a post card in the list.
        compose.onNodeWithText("О методике").performClick()
        waitForText("Спокойная речь начинается с дыхания")
        // Back in the feed, the methodology stays in its header card and is not listed as a post.
        compose.onNodeWithContentDescription("Назад").performClick()
        scrollTo("Чтение вслух")
        // Scrolling to this text reaches the end of the listed posts, so every card has been
        // composed before the absence check.
        list().performScrollToNode(hasText("Посты с пометкой методика", substring = true))
        // No card carries the methodology post's tag, so it is listed only in the header.
        compose.onNode(hasTestTag("feed_post_card_e0000000-0000-0000-0000-000000000001")).assertDoesNotExist()
    }

    @Test
    fun adminPinsAPostFromItsMenu() {
        val p = addPost("Закрепи меня")
        // Pinning is offered from the menu to the admin account, which is why this test signs in
        // as the admin.
        openFeed(ADMIN, ADMIN_PASSWORD)
        scrollTo(p.title!!)
        compose.onNode(hasContentDescription("Меню") and card(p.id)).performClick()
        compose.onNodeWithText("Прикрепить новость").performClick()
        // The pin is confirmed on the server's post object.
        compose.waitUntil(5_000) { p.pinned }
    }

    @Test
    fun authorDeletesOwnPostFromItsMenu() {
        val p = addPost("Удали меня")
        openFeed(ADMIN, ADMIN_PASSWORD)
        scrollTo(p.title!!)
        compose.onNode(hasContentDescription("Меню") and card(p.id)).performClick()
        compose.onNodeWithText("Удалить").performClick()
        compose.waitUntil(5_000) { p.deleted }
        // After the server deletes the post, the title must vanish from every node.
        compose.waitUntil(5_000) { compose.onAllNodesWithText(p.title!!).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun userWithoutFeedAccessSeesTheGate() {
        // This account's feed access is off, so the gate text replaces the list.
        openFeed("nofeed@example.org", "nofeed-pass-1")
        waitForText("Лента недоступна")
        // "Утреннее дыхание" is a seeded post that other tests see in the feed; here it must not
        // be shown.
        compose.onNodeWithText("Утреннее дыхание").assertDoesNotExist()
    }

    @Test
    fun adminDeletesAPostInTheAdminPanel() {
        // minutesAgo = -5 sets the publish time 5 minutes ahead, making this the newest post;
        // onFirst below relies on it being first in the admin list.
        val p = addPost("Пост для админки", minutesAgo = -5)
        launch(ADMIN, ADMIN_PASSWORD)
        waitForText("Профиль")
        compose.onNodeWithText("Профиль").performClick()
        waitForText("Админ-панель")
        compose.onNodeWithText("Админ-панель").performClick()
        // Several nodes read "Публикации", so the clickable one is required.
        waitFor(hasText("Публикации") and hasClickAction())
        compose.onNode(hasText("Публикации") and hasClickAction()).performClick()
        waitForText(p.title!!)
        compose.onAllNodes(hasTestTag("admin_post_delete_button")).onFirst().performClick()
        // The delete button asks for confirmation, and this click confirms it.
        compose.onNodeWithText("Delete").performClick()
        compose.waitUntil(5_000) { p.deleted }
        compose.waitUntil(5_000) { compose.onAllNodesWithText(p.title!!).fetchSemanticsNodes().isEmpty() }
    }
}

/** Paging and pull-to-refresh, on a server of its own (it adds a page of posts). */
@RunWith(RobolectricTestRunner::class)
class FeedPagingTest : FeedUiTest() {
    /**
     * 22 old posts at about 200,000 minutes of age fall behind the seeded ones, so the last of
     * them needs a second page.
     */
    @Test
    fun feedPagesOnScrollAndRefreshesOnPull() {
        repeat(22) { addPost("Старый пост $it", minutesAgo = 200_000L + it) }
        openFeed()
        waitForText("Утреннее дыхание")
        // The second page (20 a page) comes when the list reaches its end.
        scrollTo("Старый пост 21")
        // Added after the first load, this post can appear only through the refresh below.
        val fresh = addPost("Свежий пост")
        list().performScrollToIndex(0)
        // The list is scrolled to the top first so the swipe down acts as pull-to-refresh.
        list().performTouchInput { swipeDown() }
        scrollTo(fresh.title!!)
    }
}
