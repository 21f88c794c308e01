/*
 * Tests the feed's view models and repository directly, taken from koin after signIn, without any
 * screen. until drives the work: it idles the Robolectric main looper and polls a condition until
 * it holds or the test fails. The tests cover tag lookup, pinned posts, who may delete a comment,
 * a comment on one post while another is open, revoked access, deletes surviving a refresh, and
 * undoing a refused pin. FeedOfflineCacheTest stops its server, so it has a class of its own and
 * checks that a second view model paints the cached posts.
 */
package com.midedor.app.viewmodel

import android.os.Looper
import com.midedor.shared.domain.repository.FeedRepository
import com.midedor.testing.AppTest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The feed's view models where no screen reaches the job (the tag sheet has no caller, the pinned
 * list no strip, deleting a comment no button) and the rules the feed screen rests on.
 */
@RunWith(RobolectricTestRunner::class)
class FeedViewModelTest : AppTest() {
    /**
     * Each round idles the main looper so posted work runs, then checks cond. 200 rounds with 25
     * ms sleeps bound the wait at roughly 5 s before fail.
     */
    private fun until(what: String, cond: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
        fail("timed out: $what")
    }

    @Test
    fun postsByTagListsTheTagsPosts() {
        signIn()
        val vm = koin.get<PostsByTagViewModel>()
        // "практика" is matched by one seeded post, and "нет-такого" below by none.
        vm.load("практика")
        until("tag posts") { vm.uiState.value.posts.isNotEmpty() }
        assertEquals(listOf("Чтение вслух"), vm.uiState.value.posts.map { it.title })
        vm.load("нет-такого")
        // An empty result gives no posts to wait on, so the loading flag ending is the signal.
        until("empty tag") { !vm.uiState.value.isLoading }
        assertTrue(vm.uiState.value.posts.isEmpty())
    }

    @Test
    fun pinnedContentLoadsWithTheFeed() {
        signIn()
        val vm = koin.get<FeedViewModel>()
        until("pinned") { vm.uiState.pinnedPosts.isNotEmpty() }
        assertEquals(listOf("f0000000-0000-4000-8000-000000000001"), vm.uiState.pinnedPosts.map { it.id })
    }

    /**
     * runBlocking is needed because the repository calls are suspend functions returning Result.
     */
    @Test
    fun commentIsDeletedByItsAuthorOnly() = runBlocking {
        signIn()
        val repo = koin.get<FeedRepository>()
        val postId = "f0000000-0000-4000-8000-000000000002"
        val mine = repo.addComment(postId, "Удалю").getOrThrow()
        val others = server.store.comments.values.first { it.postId == postId && it.text == "Хорошее упражнение" }
        assertTrue(repo.deleteComment(mine.id).isSuccess)
        assertFalse(mine.id in server.store.comments)
        // The other user's comment cannot be deleted: the call fails and the comment stays in the
        // store.
        assertTrue(repo.deleteComment(others.id).isFailure)
        assertTrue(others.id in server.store.comments)
    }

    @Test
    fun commentLandingAfterAnotherPostWasOpenedStaysOffThatPost() {
        signIn()
        val vm = koin.get<FeedViewModel>()
        val commented = "f0000000-0000-4000-8000-000000000002"
        val open = "f0000000-0000-4000-8000-000000000001"
        until("feed") { vm.uiState.posts.any { it.id == commented } }
        val count = vm.uiState.posts.first { it.id == commented }.commentsCount
        // A different post is opened and its comments loaded, and that comment list is then kept
        // as shown.
        vm.loadPost(open)
        vm.loadComments(open)
        until("other post open") { vm.uiState.selectedPost?.id == open && !vm.uiState.isLoadingComments }
        val shown = vm.uiState.comments
        vm.addComment(commented, "К первому посту")
        until("count on the card") { vm.uiState.posts.first { it.id == commented }.commentsCount == count + 1 }
        // The card's count rose, but the open post's comments must be unchanged.
        assertEquals(shown, vm.uiState.comments)
    }

    @Test
    fun revokedFeedAccessGoesOutOnTheBusWithoutAnError() {
        signIn()
        // Access is revoked on the server before the view model exists, so its first load meets
        // the refusal.
        server.store.tx { users.values.first { it.email == USER }.feedAccess = false }
        try {
            val seen = CopyOnWriteArrayList<Boolean>()
            // The collector is started before the view model is created, so it is already
            // listening when the first load runs. Unconfined runs it without a dispatcher hop.
            val watch = CoroutineScope(Dispatchers.Unconfined).launch { koin.get<FeedAccessBus>().events.collect { seen += it } }
            val vm = koin.get<FeedViewModel>()
            until("access denied") { seen.isNotEmpty() && !vm.uiState.isLoading }
            watch.cancel()
            // Exactly one event, false, is expected, and no error in the state.
            assertEquals(listOf(false), seen)
            assertNull(vm.uiState.error)
        } finally {
            // Restores access so later tests on the same store see the user as before, even if an
            // assert failed.
            server.store.tx { users.values.first { it.email == USER }.feedAccess = true }
        }
    }

    @Test
    fun deletedPostStaysGoneAfterRefresh() {
        signIn(ADMIN, ADMIN_PASSWORD)
        val id = "f0000000-0000-4000-8000-000000000003"
        val vm = koin.get<FeedViewModel>()
        until("feed") { vm.uiState.posts.any { it.id == id } }
        // The admin account is used so the server accepts the delete.
        vm.deletePost(id)
        until("deleted") { server.store.posts[id]!!.deleted && vm.uiState.posts.none { it.id == id } }
        // The refresh refetches from the server, where the post is flagged deleted, so it must not
        // return.
        vm.refresh()
        until("refreshed") { !vm.uiState.isLoading }
        assertTrue(vm.uiState.posts.none { it.id == id })
    }

    @Test
    fun failedPinToggleIsTakenBack() {
        signIn()  // not an admin: the server refuses the pin
        val vm = koin.get<FeedViewModel>()
        until("feed") { vm.uiState.posts.any { it.id == "f0000000-0000-4000-8000-000000000002" } }
        // The stand-in's state is held while the optimistic pin is looked for, so its refusal cannot take it back unseen.
        server.store.tx {
            // The toggle is started inside the store's transaction, so its request waits on the
            // server while the optimistic pin is checked.
            vm.togglePin("f0000000-0000-4000-8000-000000000002")
            until("pin shown") { vm.uiState.posts.first { it.id == "f0000000-0000-4000-8000-000000000002" }.pinned }
        }
        // Once the transaction ends, the server refuses, and the view model must clear the pin it
        // showed.
        until("pin taken back") { !vm.uiState.posts.first { it.id == "f0000000-0000-4000-8000-000000000002" }.pinned }
        assertFalse(server.store.posts["f0000000-0000-4000-8000-000000000002"]!!.pinned)
    }
}

/** The feed's offline cache: posts stored while online paint when the server is gone (a server of its own, stopped). */
@RunWith(RobolectricTestRunner::class)
class FeedOfflineCacheTest : AppTest() {
    /**
     * The first view model fills the cache while online; after server.stop, a fresh one can get
     * posts only from that cache.
     */
    @Test
    fun storedPostsShowWhenTheServerIsGone() {
        signIn()
        val online = koin.get<FeedViewModel>()
        // Polls for up to 200 rounds until the three posts have loaded, without failing on a
        // timeout; the asserts below catch that case.
        repeat(200) { if (online.uiState.posts.size < 3) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        server.stop()
        val offline = koin.get<FeedViewModel>()
        repeat(200) { if (offline.uiState.isLoading || offline.uiState.posts.isEmpty()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        // The same ids in the same order show that the offline list is the stored one, and the
        // null error shows that the failed fetch is not reported.
        assertEquals(online.uiState.posts.map { it.id }, offline.uiState.posts.map { it.id })
        assertEquals(3, offline.uiState.posts.size)
        assertNull(offline.uiState.error)
    }
}
