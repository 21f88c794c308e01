/*
 * Holds one JobRepositoryContext, which pairs a job store with its query coroutine context.
 */
package app.messaging

class JobRepositoryHolder(val jobRepository: JobRepositoryContext)
