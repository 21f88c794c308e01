/*
 * Drives ModerationViewModel, ProfileViewModel, AdminViewModel and ConsultationApi, all taken from
 * Koin after signIn, and checks each result against the records in server.store. The view models
 * do their work on the main looper, so waitUntil alternates short sleeps with idling that looper
 * until the condition holds. The blocking tests rely on optimistic updates. The view model reports
 * a block or unblock at once, before the server answers, and must roll it back when the call
 * fails.
 */
package com.midedor.app.viewmodel

import android.os.Looper
import com.midedor.shared.data.api.ConsultationApi
import com.midedor.shared.wire.dto.CreateConsultationRequest
import com.midedor.shared.wire.dto.ReportTargetType
import com.midedor.testing.AppTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Jobs driven through their view models or their API, and the error branches of
 * blocking and of the admin panel. Report and block are reached from the chat room's message menu;
 * data export and "my consultations" have no screen.
 */
@RunWith(RobolectricTestRunner::class)
class ModerationAndAccountJobsTest : AppTest() {
    /**
     * Looked up again on every read, so it reflects the store's current users; first throws if no
     * user has the USER email.
     */
    private val me get() = server.store.users.values.first { it.email == USER }
    private val vera get() = server.store.users.values.first { it.email == "vera@example.org" }

    /** Runs the main looper (viewModelScope) until [done] holds. */
    private fun waitUntil(done: () -> Boolean) {
        // Sleeps and idles only while the condition is false: 100 rounds of 50 ms give about five
        // seconds before the final assertTrue fails.
        repeat(100) { if (!done()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(done())
    }

    @Test
    fun reportIsSentAndBlockedUserIsListed() {
        signIn()
        val vm = koin.get<ModerationViewModel>()
        vm.reportContent(ReportTargetType.message, "1001", "SPAM")
        waitUntil { vm.uiState.reportSubmitted }
        val report = server.store.reports.single()
        // The stored fields print with their JSON quotes, so the expected strings include them.
        assertEquals("\"message\"", report["targetType"].toString())
        assertEquals("\"1001\"", report["targetId"].toString())

        vm.blockUser(vera.id)
        // Checked before any waiting: blockUser marks the user blocked locally before the request
        // completes.
        assertTrue(vm.isBlocked(vera.id))
        waitUntil { vm.uiState.isBlockingUserId == null }
        assertTrue(vera.id in me.blocks)
        assertEquals(listOf(vera.id), vm.uiState.blockedUsers.map { it.id })
        me.blocks.clear()
    }

    @Test
    fun failedBlockAndUnblockAreRolledBack() {
        signIn()
        val vm = koin.get<ModerationViewModel>()
        // The server has no such user, so the block fails; isBlocked turning false afterwards
        // shows the optimistic mark was undone.
        vm.blockUser("no-such-user")
        waitUntil { vm.uiState.error != null }
        assertFalse(vm.isBlocked("no-such-user"))

        vm.clearError()
        // Seeds a block directly in the store so bootstrapBlockedUsers has one entry to load.
        me.blocks[vera.id] = null to java.time.Instant.now()
        vm.bootstrapBlockedUsers()
        waitUntil { vm.uiState.blockedUsers.isNotEmpty() }
        // The server no longer holds the block: the unblock fails and the list is reloaded.
        me.blocks.clear()
        vm.unblockUser(vera.id)
        // The list is already empty before the failing request returns, because the removal is
        // applied first; the wait below then sees the error and the cleared in-progress id.
        assertTrue(vm.uiState.blockedUsers.isEmpty())
        waitUntil { vm.uiState.error != null && vm.uiState.isUnblockingUserId == null }
    }

    @Test
    fun dataExportIsRequested() {
        signIn()
        val vm = koin.get<ProfileViewModel>()
        vm.requestDataExport()
        // updateSuccess is the flag the export request sets; the store must then hold exactly one
        // export for this user.
        waitUntil { vm.uiState.updateSuccess }
        assertEquals(1, me.exports.size)
    }

    @Test
    fun myConsultationRequestsAreListed() = runBlocking {
        signIn()
        val api = koin.get<ConsultationApi>()
        api.create(CreateConsultationRequest(name = "Ирина", contact = USER, topic = "Дыхание"))
        assertEquals(listOf("Дыхание"), api.listMy().map { it.topic })
    }

    @Test
    fun adminPanelShowsTheServersRefusalToANonAdmin() {
        signIn()
        val vm = koin.get<AdminViewModel>()
        vm.loadDashboard()
        // Both conditions are needed: error alone could be read while loading is still reported,
        // and stats must stay null after the refusal.
        waitUntil { !vm.dashboardState.isLoading && vm.dashboardState.error != null }
        assertEquals(null, vm.dashboardState.stats)
        assertNotNull(vm.dashboardState.error)
    }
}
