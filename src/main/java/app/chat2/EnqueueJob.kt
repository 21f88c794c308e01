package app.chat2

import app.jobs.Job2

/**
 * Поставить задачу в очередь на выполнение
 */
data class EnqueueJob(val job: Job2) : ChatEffect
