/*
 * Fetches up to 50 unfinished jobs that are due for another attempt, ordered by priority and due
 * time, and listens on the jobs table so that observers see changes.
 */
package app.cache.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

public class SelectNextRunnableQuery(
  private val queries: JobsQueries,
  public val next_retry_at: Long,
  public val started_at: Long?,
  mapper: (SqlCursor) -> Any
) : Query<Any>(mapper) {
  override fun addListener(listener: Listener) {
    queries.driver.addListener("jobs", listener = listener)
  }

  override fun removeListener(listener: Listener) {
    queries.driver.removeListener("jobs", listener = listener)
  }

  /**
   * A row qualifies when completed_at is NULL, next_retry_at is at or before the first parameter,
   * attempts is below max_attempts, and it is unstarted or started before the second parameter;
   * lower priority values come first.
   */
  override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      queries.driver.executeQuery(
    identifier = -1961118567,
    sql =
        """
    |SELECT jobs.id, jobs.type, jobs.payload, jobs.priority, jobs.constraints_mask, jobs.attempts, jobs.max_attempts, jobs.next_retry_at, jobs.last_error, jobs.created_at, jobs.started_at, jobs.completed_at, jobs.idempotency_key FROM jobs
    |WHERE completed_at IS NULL
    |  AND next_retry_at <= ?
    |  AND attempts < max_attempts
    |  AND (started_at IS NULL OR started_at < ?)
    |ORDER BY priority ASC, next_retry_at ASC
    |LIMIT 50
    """.trimMargin(),
    mapper = mapper,
    parameters = 2
  ) {
    bindLong(0, next_retry_at)
    // If started_at is null, "started_at < NULL" is never true, so only jobs that have never been
    // started qualify.
    bindLong(1, started_at)
  }

  override fun toString(): String = "Jobs.sq:selectNextRunnable"
}
