/*
 * Drives JobRunner over a real job table through JobRepository, using a hand-moved clock, a
 * scripted executor and a mutable constraint snapshot, under runTest's virtual time. Each test
 * enqueues jobs, starts the runner in backgroundScope, and then advances both clocks to check
 * retries after backoff, reporting once when retries run out or a failure is permanent, gating by
 * constraints with priority order, and retiring a payload that cannot be read.
 */
package com.midedor.shared.jobs.runner

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.midedor.shared.data.db.DatabaseDriverFactory
import com.midedor.shared.db.Jobs
import com.midedor.shared.db.MidedorDatabase
import com.midedor.shared.jobs.Job
import com.midedor.shared.jobs.JobConstraint
import com.midedor.shared.jobs.JobPriority
import com.midedor.shared.jobs.MessageSendJob
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class JobRunnerTest {
    /**
     * The repository's clock; tests move it by hand in later.
     */
    private var now = 1_000_000L
    private val db = MidedorDatabase(DatabaseDriverFactory(ApplicationProvider.getApplicationContext()).create())
    private val repo = JobRepository(db, nowMs = { now })
    /**
     * Each execution takes the next scripted result and returns Success once the queue is empty.
     */
    private val results = ArrayDeque<JobResult>()
    private val ran = mutableListOf<String>()
    private val failures = mutableListOf<String>()
    /**
     * Read by the runner through snapshot, so a test changes it to open or close the gate.
     */
    private var constraints = setOf(JobConstraint.RequireNetwork)

    private val runner = JobRunner(
        repo = repo,
        executor = object : JobExecutor {
            override suspend fun execute(row: Jobs, payload: Job): JobResult {
                ran += (payload as MessageSendJob).content
                return results.removeFirstOrNull() ?: JobResult.Success
            }
        },
        constraintsObserver = object : JobConstraintsObserver {
            override fun snapshot() = constraints
        },
        onPermanentFailure = { type, error -> failures += "$type: $error" },
    )

    private fun job(content: String, maxAttempts: Int = 10, priority: JobPriority = JobPriority.NORMAL) =
        MessageSendJob("c1", content, null, "temp_$content", "n-$content", priority = priority, maxAttempts = maxAttempts)

    /**
     * The single message_send row; it fails if the table has any other count of such rows.
     */
    private fun row() = db.jobsQueries.selectAllByType("message_send").executeAsList().single()

    /** Lets the runner poll again after the clock moved on by [ms]. */
    private fun TestScope.later(ms: Long) {
        now += ms
        // Virtual time always moves 5 001 ms, whatever ms is; only the job clock moves by ms.
        advanceTimeBy(5_001)
    }

    @Test
    fun retriedJobWaitsForItsBackoffThenRunsAgain() = runTest {
        repo.enqueue(job("a"))
        results += JobResult.Retry("boom")
        runner.start(backgroundScope)
        runCurrent()
        assertEquals("boom", row().last_error)
        assertNull(row().completed_at)

        // 3 000 ms is under any ±25% jitter of the 5 s first delay (at least 3 750), so there is
        // no rerun yet.
        later(3_000) // under the first backoff (5 s minus jitter)
        assertEquals(listOf("a"), ran)
        // A total of 7 000 ms passes the longest jittered delay (6 250), so the job runs again,
        // succeeds and is marked completed.
        later(4_000)
        assertEquals(listOf("a", "a"), ran)
        assertNotNull(row().completed_at)
        assertEquals(emptyList<String>(), failures)
    }

    @Test
    fun exhaustedRetriesAreReportedOnceAndTheJobStops() = runTest {
        repo.enqueue(job("a", maxAttempts = 2))
        results += listOf(JobResult.Retry("e1"), JobResult.Retry("e2"), JobResult.Retry("e3"))
        runner.start(backgroundScope)
        runCurrent()
        // 60 s passes the second delay, so attempt two runs and fails with "e2".
        later(60_000)
        later(600_000)
        // With maxAttempts 2 the third scripted Retry is never taken, and the failure is reported
        // once with the last error.
        assertEquals(listOf("a", "a"), ran)
        assertEquals(listOf("message_send: retry exhausted: e2"), failures)
    }

    @Test
    fun permanentFailureIsReportedAndTheJobIsRetired() = runTest {
        repo.enqueue(job("a"))
        results += JobResult.Permanent("rejected")
        runner.start(backgroundScope)
        runCurrent()
        // Ten minutes on, the job has not been run again.
        later(600_000)
        assertEquals(listOf("a"), ran)
        assertNotNull(row().completed_at)
        assertEquals(listOf("message_send: rejected"), failures)
    }

    @Test
    fun jobsWaitForTheirConstraintsAndTheMostUrgentRunsFirst() = runTest {
        constraints = emptySet()
        repo.enqueue(job("low", priority = JobPriority.LOW))
        repo.enqueue(job("high", priority = JobPriority.HIGH))
        runner.start(backgroundScope)
        runCurrent()
        // With no network constraint met, neither job runs.
        assertEquals(emptyList<String>(), ran)

        constraints = setOf(JobConstraint.RequireNetwork)
        // Only virtual time moves here, letting the runner poll again with the new constraints.
        later(0)
        // Once both are runnable, HIGH runs before LOW even though LOW was enqueued first.
        assertEquals(listOf("high", "low"), ran)
    }

    @Test
    fun unreadablePayloadIsRetiredWithoutRunning() = runTest {
        // Inserts a row directly with bytes that are not valid JSON, bypassing enqueue.
        db.jobsQueries.insert("message_send", "{not json".encodeToByteArray(), 10, 0, 10, now, now, null)
        runner.start(backgroundScope)
        runCurrent()
        assertEquals(emptyList<String>(), ran)
        // The row is marked completed although the executor never saw it.
        assertNotNull(row().completed_at)
    }
}
