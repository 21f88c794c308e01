/*
 * Runs SendPipelineImpl and JobRepositoryAdapter over a real MidedorDatabase built from the
 * Robolectric application context. Direct JobRepository calls such as markStarted, markCompleted
 * and markFailed act as the job runner. The statuses helper collects the adapter's per-channel
 * DeliveryStatus flow. Each transition is followed by runCurrent so that the flow emits on the
 * test dispatcher before the assertions read the collected list.
 */
package com.midedor.shared.chat.send

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.midedor.shared.data.db.DatabaseDriverFactory
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.jobs.MessageSendJob
import com.midedor.shared.jobs.runner.JobRepository
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SendPipelineTest {
    private val db = MidedorDatabase(DatabaseDriverFactory(ApplicationProvider.getApplicationContext()).create())
    private val repo = JobRepository(db)

    /**
     * Collects in backgroundScope so the endless subscription is cancelled when runTest ends; the
     * returned list fills only as the scheduler advances.
     */
    private fun TestScope.statuses(adapter: JobRepositoryAdapter, channelId: String): List<DeliveryStatus> {
        val seen = mutableListOf<DeliveryStatus>()
        backgroundScope.launch { adapter.subscribe(channelId).toList(seen) }
        return seen
    }

    private fun rows() = db.jobsQueries.selectAllByType("message_send").executeAsList()

    @Test
    fun sameDraftIsOneJobWhoseStatusFollowsTheRunner() = runTest {
        val adapter = JobRepositoryAdapter(repo, StandardTestDispatcher(testScheduler))
        val pipeline = SendPipelineImpl(adapter)
        val seen = statuses(adapter, "c1")
        val draft = MessageDraft(channelId = "c1", clientNonce = "n1", content = "hi")
        // enqueue returns the draft's client nonce; the second enqueue of the same draft must not
        // add a row.
        assertEquals("n1", pipeline.enqueue(draft))
        pipeline.enqueue(draft)
        pipeline.enqueue(MessageDraft(channelId = "c2", clientNonce = "n2", content = "other"))
        runCurrent()
        val id = rows().single { it.idempotency_key == "n1" }.id
        repo.markStarted(id); runCurrent()
        repo.markCompleted(id); runCurrent()

        // Two rows, one each for nonces n1 and n2, show that the duplicate draft was merged into
        // the existing job.
        assertEquals(2, rows().size)
        assertEquals(
            listOf(DeliveryStatus.Pending("n1"), DeliveryStatus.Sending("n1"), DeliveryStatus.Sent("n1", "n1")),
            seen,
        )
    }

    @Test
    fun jobOutOfAttemptsReadsFailedWithItsLastError() = runTest {
        val adapter = JobRepositoryAdapter(repo, StandardTestDispatcher(testScheduler))
        val seen = statuses(adapter, "c1")
        // With maxAttempts = 1, the single failure below leaves no retry, so the job ends as
        // Failed.
        val id = adapter.enqueue(MessageSendJob("c1", "hi", null, "temp_1", "n1", maxAttempts = 1))
        repo.markStarted(id); runCurrent()
        repo.markFailed(id, "HTTP 500", nextRetryAt = 0); runCurrent()

        // The last emitted status carries the job's nonce as messageId and the error text given to
        // markFailed as its cause.
        val failed = seen.last() as DeliveryStatus.Failed
        assertEquals("n1" to "HTTP 500", failed.messageId to failed.cause.message)
    }
}
