/*
 * Looks up the ids of jobs that are not yet completed and carry a given idempotency key, switching
 * between IS and = for a null key, and listens on the jobs table.
 */
package app.cache.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

public class SelectPendingByIdempotencyKeyQuery(
  private val queries: JobsQueries,
  public val idempotency_key: String?,
  mapper: (SqlCursor) -> Any
) : Query<Any>(mapper) {
  override fun addListener(listener: Listener) {
    queries.driver.addListener("jobs", listener = listener)
  }

  override fun removeListener(listener: Listener) {
    queries.driver.removeListener("jobs", listener = listener)
  }

  /**
   * With a null key the text reads "idempotency_key IS ? AND completed_at IS NULL", so rows
   * without a key match too.
   */
  override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = queries.driver.executeQuery(
    identifier = null,
    sql = "SELECT id FROM jobs WHERE idempotency_key ${ if (idempotency_key == null) "IS" else "=" } ? AND completed_at IS NULL",
    mapper = mapper,
    parameters = 1
  ) {
    bindString(0, idempotency_key)
  }

  override fun toString(): String = "Jobs.sq:selectPendingByIdempotencyKey"
}
