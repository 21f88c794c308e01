package com.midedor.shared.chat.store

import com.midedor.shared.jobs.Job

/**
 * Узкий интерфейс зависимости «поставить Job в очередь фоновых задач».
 */
interface JobEnqueuer {
    /**
     * Suspends, so callers must invoke it from a coroutine.
     */
    suspend fun enqueue(job: Job)
}
