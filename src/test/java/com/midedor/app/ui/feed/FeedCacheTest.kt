/*
 * Checks that the feed's rows in the local database keep track of the server's posts while the app
 * runs under Robolectric through MainActivity. Each test seeds posts into the server's store,
 * signs in, opens the feed tab with openFeed, and then acts through Compose semantics nodes or a
 * view model fetched from koin. It then waits on both the screen and the cached row that cached
 * reads from MidedorDatabase. Every wait helper polls for up to 10 seconds: waitFor and gone watch
 * the node tree, until checks app state after idling, and scrollTo and onPostDetail retry a scroll
 * until it succeeds. The launched activity is kept in a field so that closeActivity can close it
 * after each test.
 */
package com.midedor.app.ui.feed

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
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
import com.midedor.app.viewmodel.AdminViewModel
import com.midedor.shared.db.MidedorDatabase
import com.midedor.testing.AppTest
import java.time.Instant
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Post

/** The feed's cached rows follow the server: deletions (admin delete), comment counts, an author's delete. */
@RunWith(RobolectricTestRunner::class)
class FeedCacheTest : AppTest() {
    /**
     * The rule is empty because each test launches MainActivity itself through ActivityScenario.
     * Order 1 places this rule after any rules with a lower order.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    /**
     * Null until openFeed runs, so closeActivity does nothing for a test that never launched the
     * activity.
     */
    private var activity: ActivityScenario<MainActivity>? = null

    /**
     * The Elvis to Unit gives the function a Unit result whether or not an activity was launched.
     */
    @After
    fun closeActivity() = activity?.close() ?: Unit

    /**
     * Sign-in comes before launch so the activity starts signed in. The tab label is awaited
     * before clicking because it appears only after the activity composes.
     */
    private fun openFeed(identifier: String, password: String) {
        signIn(identifier, password)
        activity = ActivityScenario.launch(MainActivity::class.java)
        waitFor(hasText("Лента"))
        compose.onNodeWithText("Лента").performClick()
    }

    /**
     * onAllNodes is used because it returns an empty list when nothing matches, where onNode would
     * fail. waitUntil throws once 10,000 ms pass without a match.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The inverse of waitFor: it returns once no node matches, which is how a post is shown to
     * have left the screen.
     */
    private fun gone(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }

    /** Waits on the app's own state, letting its main-thread work run between the checks. */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /**
     * The scroll throws while the detail screen or the target text is not composed yet.
     * runCatching turns each throw into another poll until the 10 s limit.
     */
    private fun onPostDetail(text: String) =
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

    private fun list() = compose.onNodeWithTag("feed_posts_list")

    private fun scrollTo(title: String) =
        compose.waitUntil(10_000) { runCatching { list().performScrollToNode(hasText(title)) }.isSuccess }

    /**
     * Combined with `and`, this picks a node that sits inside one post's card. Several cards hold
     * the same like and menu nodes, so the card narrows the match.
     */
    private fun card(id: String) = hasAnyAncestor(hasTestTag("feed_post_card_$id"))

    /**
     * Reads straight from the local database, bypassing the UI. executeAsOneOrNull yields null
     * when no row has that id.
     */
    private fun cached(id: String) = koin.get<MidedorDatabase>().midedorDbQueries.selectPostById(id).executeAsOneOrNull()

    /**
     * The id comes from the title's hash, so two posts with the same title share an id and the
     * second overwrites the first in posts. The publish time is now minus minutesAgo × 60 s; for
     * example, 2 gives 120 s earlier.
     */
    private fun addPost(title: String, minutesAgo: Long, authorId: String = "00000000-0000-4000-8000-000000000001") =
        Post("p-" + title.hashCode().toUInt(), title, "<p>$title</p>", authorId, emptyList(), false, false,
            Instant.now().minusSeconds(minutesAgo * 60), emptyList()).also { server.store.tx { posts[it.id] = it } }

    @Test
    fun refreshDropsPostsDeletedOnTheServerKeepingLaterPagesAndAdminDeleteDropsTheRow() {
        // These two posts are the newest, so the first page loaded holds them.
        val gone = addPost("Удалён на сервере", minutesAgo = 1)
        val byAdmin = addPost("Удалён в админке", minutesAgo = 2)
        // At about 300,000 minutes old these posts sort after every newer post, so they need a
        // later page.
        val later = (0 until 22).map { addPost("Архивный пост $it", minutesAgo = 300_000L + it) }
        openFeed(ADMIN, ADMIN_PASSWORD)
        // The second page comes (and is cached) when the list reaches its end.
        scrollTo(later.last().title!!)
        // The server deletes the post only after the later page is cached, so the refresh below
        // must drop this row while leaving rows that it did not refetch.
        server.store.tx { gone.deleted = true }
        // The list is scrolled back to the top first, since the swipe down is meant as
        // pull-to-refresh at the top of the list.
        list().performScrollToIndex(0)
        list().performTouchInput { swipeDown() }
        // The test waits on the database row, not on the screen, because the claim is about the
        // cache.
        until { cached(gone.id) == null }
        scrollTo(byAdmin.title!!)
        // byAdmin was published next to gone, so scrolling to it brings gone's slot into view if
        // gone were still listed.
        compose.onNodeWithText(gone.title!!).assertDoesNotExist()
        check(cached(later.last().id) != null) { "a later page's cached row was dropped by the refresh" }
        // An admin deletes a post in the admin panel: the feed, read from the cache, drops it too.
        koin.get<AdminViewModel>().deletePost(byAdmin.id)
        gone(hasText(byAdmin.title!!))
        // Both the server's deleted flag and the missing cache row must hold.
        check(byAdmin.deleted && cached(byAdmin.id) == null)
    }

    @Test
    fun addedCommentCountsOnTheOpenPostTheCardAndTheCachedRow() {
        val post = addPost("Обсудим", minutesAgo = 0)
        openFeed(USER, USER_PASSWORD)
        scrollTo(post.title!!)
        compose.onNodeWithText(post.title!!).performClick()
        // The count is read before commenting, so the later "1" is a change and not a leftover.
        onPostDetail("0 комментариев")
        compose.onNode(hasText("Комментарий...") and hasSetTextAction()).performTextInput("Первый!")
        // The send button is the last control of the screen.
        compose.onAllNodes(hasClickAction()).onLast().performClick()
        onPostDetail("1 комментариев")
        // comments_count is a Long column, hence 1L.
        until { cached(post.id)?.comments_count == 1L }
        compose.onNodeWithContentDescription("Назад").performClick()
        scrollTo(post.title!!)
        // The unmerged tree lets the bare "1" text inside the card match on its own instead of
        // being merged into a parent node's text.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("1") and card(post.id), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun doctorDeletesTheirOwnPost() {
        // The author is the seeded account with this email, looked up in the server's store so
        // that the post's authorId matches it.
        val vera = server.store.users.values.first { it.email == "vera@example.org" }
        val post = addPost("Пост врача", minutesAgo = 0, authorId = vera.id)
        openFeed(vera.email!!, "vera-pass-1")
        scrollTo(post.title!!)
        compose.onNode(hasContentDescription("Меню") and card(post.id)).performClick()
        compose.onNodeWithText("Удалить").performClick()
        // The wait is on the server's flag first and then on the card leaving the screen.
        compose.waitUntil(10_000) { post.deleted }
        gone(hasText(post.title!!))
    }
}
