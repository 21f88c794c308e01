package app.messaging

import app.jobs2.JobStore
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers

/**
 * Job store together with the context its queries run in.
 */
class JobRepositoryContext(
    /** Underlying job store. */
    val jobRepository: JobStore,
    val queryContext: CoroutineContext = Dispatchers.Default,
)
