/*
 * Selects every job row of a given type in id order, binding the type as the single parameter, and
 * re-runs when the jobs table changes through the listeners registered on the driver.
 */
package app.cache.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

public class SelectAllByTypeQuery(
  private val queries: JobsQueries,
  internal val type: String,
  mapper: (SqlCursor) -> Any
) : Query<Any>(mapper) {
  /**
   * Listening on "jobs" keeps the results current after inserts, updates or deletes on that table.
   */
  override fun addListener(listener: Listener) {
    queries.driver.addListener("jobs", listener = listener)
  }

  override fun removeListener(listener: Listener) {
    queries.driver.removeListener("jobs", listener = listener)
  }

  /**
   * The columns are listed explicitly in the order JobRowMapper reads them, and ORDER BY id ASC
   * returns older rows first.
   */
  override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      queries.driver.executeQuery(
    identifier = 1295351913,
    sql =
        """
    |SELECT jobs.id, jobs.type, jobs.payload, jobs.priority, jobs.constraints_mask, jobs.attempts, jobs.max_attempts, jobs.next_retry_at, jobs.last_error, jobs.created_at, jobs.started_at, jobs.completed_at, jobs.idempotency_key FROM jobs WHERE type = ? ORDER BY id ASC
    """.trimMargin(),
    mapper = mapper,
    parameters = 1
  ) {
    // The type is bound, not spliced into the SQL text, so the statement text stays fixed.
    bindString(0, type)
  }

  override fun toString(): String = "Jobs.sq:selectAllByType"
}
