/*
 * Looks up job ids by idempotency key, changing its SQL text so that a null key matches rows whose
 * key is NULL, and listens on the jobs table.
 */
package app.cache.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

public class SelectByIdempotencyKeyQuery(
  private val queries: JobsQueries,
  public val idempotency_key: String?,
  mapper: (SqlCursor) -> Long
) : Query<Long>(mapper) {
  override fun addListener(listener: Listener) {
    queries.driver.addListener("jobs", listener = listener)
  }

  override fun removeListener(listener: Listener) {
    queries.driver.removeListener("jobs", listener = listener)
  }

  /**
   * A null key produces "IS ?" because "= NULL" never matches in SQL; the identifier is null
   * because the statement text varies between these two forms.
   */
  override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = queries.driver.executeQuery(
    identifier = null,
    sql = "SELECT id FROM jobs WHERE idempotency_key ${ if (idempotency_key == null) "IS" else "=" } ?",
    mapper = mapper,
    parameters = 1
  ) {
    // A null key binds NULL, which works with IS.
    bindString(0, idempotency_key)
  }

  override fun toString(): String = "Jobs.sq:selectByIdempotencyKey"
}
