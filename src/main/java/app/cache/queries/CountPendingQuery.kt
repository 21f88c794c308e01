/*
 * Counts unfinished jobs of one fixed type that still have attempts left, and re-runs when the
 * jobs table changes through the listeners registered on the driver.
 */
package app.cache.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

internal class CountPendingQuery(
  private val queries: JobsQueries,
  mapper: (SqlCursor) -> Long
) : Query<Long>(mapper) {
  // This query always counts media upload jobs.
  private val type_: String = "media_upload"

  /**
   * Registering on "jobs" lets the driver notify this query after any write to that table.
   */
  override fun addListener(listener: Listener) {
    queries.driver.addListener("jobs", listener = listener)
  }

  override fun removeListener(listener: Listener) {
    queries.driver.removeListener("jobs", listener = listener)
  }

  /**
   * A job counts only while completed_at is NULL and attempts is below max_attempts; for example,
   * a job with attempts 3 and max_attempts 3 is no longer counted.
   */
  override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      queries.driver.executeQuery(
    identifier = -1700681178,
    sql =
        """
    |SELECT COUNT(*) FROM jobs
    |WHERE completed_at IS NULL AND type = ? AND attempts < max_attempts
    """.trimMargin(),
    mapper = mapper,
    parameters = 1
  ) {
    bindString(0, type_)
  }

  /**
   * The label names the source query; it differs from the class name.
   */
  override fun toString(): String = "Jobs.sq:countPendingByType"
}
