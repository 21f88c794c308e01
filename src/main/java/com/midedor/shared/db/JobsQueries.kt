/*
 * Runs a persistent job queue over one SQL table named jobs: it inserts jobs, selects runnable
 * ones, marks them started, completed or failed, and deletes old or queued rows. Each select
 * returns a Query whose inner class binds the arguments, runs the SQL through the driver when
 * executed, and registers listeners under "jobs". Each write runs one statement and then calls
 * notifyQueries with "jobs", so those listeners hear about every change to the table. The state
 * columns work together: markStarted sets started_at and counts the attempt, markFailed clears
 * started_at and sets a retry time, and markCompleted sets completed_at, which removes the row
 * from runnable and pending results.
 */
package com.midedor.shared.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Inherits from TransacterImpl, which supplies the driver used by each method and the
 * notifyQueries call that every write ends with.
 */
public class JobsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper receives the 13 columns in SELECT order; nine are forced non-null with !!, while
   * last_error, started_at, completed_at and idempotency_key may be null. At most 50 rows come
   * back, with lower priority numbers first.
   */
  public fun <T : Any> selectNextRunnable(
    nextRetryAt: Long,
    staleStartedCutoff: Long?,
    mapper: (
      id: Long,
      type: String,
      payload: ByteArray,
      priority: Long,
      constraints_mask: Long,
      attempts: Long,
      max_attempts: Long,
      next_retry_at: Long,
      last_error: String?,
      created_at: Long,
      started_at: Long?,
      completed_at: Long?,
      idempotency_key: String?,
    ) -> T,
  ): Query<T> = SelectNextRunnableQuery(nextRetryAt, staleStartedCutoff) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)
    )
  }

  /**
   * Builds a Jobs row from each result, passing every column through in order.
   */
  public fun selectNextRunnable(nextRetryAt: Long, staleStartedCutoff: Long?): Query<Jobs> =
      selectNextRunnable(nextRetryAt, staleStartedCutoff) { id, type, payload, priority, constraints_mask,
      attempts, max_attempts, next_retry_at_, last_error, created_at, started_at_, completed_at,
      idempotency_key ->
    Jobs(
      id,
      type,
      payload,
      priority,
      constraints_mask,
      attempts,
      max_attempts,
      next_retry_at_,
      last_error,
      created_at,
      started_at_,
      completed_at,
      idempotency_key
    )
  }

  /**
   * With a null key, the query uses "IS ?", so it matches every row whose key is null and can
   * return many ids; with a non-null key it uses "=".
   */
  public fun selectByIdempotencyKey(idempotency_key: String?): Query<Long> =
      SelectByIdempotencyKeyQuery(idempotency_key) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Has no table list and no listeners, so it never re-runs on change; SQLite's last_insert_rowid
   * is per connection, so it gives the id from insert only when it runs on the same connection,
   * for example inside one transaction.
   */
  public fun lastInsertRowId(): ExecutableQuery<Long> = Query(530402745, driver,
      "Jobs.sq", "lastInsertRowId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Pending here means only completed_at IS NULL, so the result also holds running jobs, jobs not
   * yet due and jobs with no attempts left, with the earliest next_retry_at first.
   */
  public fun <T : Any> selectPendingByType(type: String, mapper: (
    id: Long,
    type: String,
    payload: ByteArray,
    priority: Long,
    constraints_mask: Long,
    attempts: Long,
    max_attempts: Long,
    next_retry_at: Long,
    last_error: String?,
    created_at: Long,
    started_at: Long?,
    completed_at: Long?,
    idempotency_key: String?,
  ) -> T): Query<T> = SelectPendingByTypeQuery(type) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)
    )
  }

  /**
   * Builds a Jobs row from each result; type_ avoids a clash with the type parameter.
   */
  public fun selectPendingByType(type: String): Query<Jobs> = selectPendingByType(type) { id, type_,
      payload, priority, constraints_mask, attempts, max_attempts, next_retry_at, last_error,
      created_at, started_at, completed_at, idempotency_key ->
    Jobs(
      id,
      type_,
      payload,
      priority,
      constraints_mask,
      attempts,
      max_attempts,
      next_retry_at,
      last_error,
      created_at,
      started_at,
      completed_at,
      idempotency_key
    )
  }

  /**
   * Unlike selectPendingByType, this one also returns completed rows, ordered by id.
   */
  public fun <T : Any> selectAllByType(type: String, mapper: (
    id: Long,
    type: String,
    payload: ByteArray,
    priority: Long,
    constraints_mask: Long,
    attempts: Long,
    max_attempts: Long,
    next_retry_at: Long,
    last_error: String?,
    created_at: Long,
    started_at: Long?,
    completed_at: Long?,
    idempotency_key: String?,
  ) -> T): Query<T> = SelectAllByTypeQuery(type) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getString(12)
    )
  }

  public fun selectAllByType(type: String): Query<Jobs> = selectAllByType(type) { id, type_,
      payload, priority, constraints_mask, attempts, max_attempts, next_retry_at, last_error,
      created_at, started_at, completed_at, idempotency_key ->
    Jobs(
      id,
      type_,
      payload,
      priority,
      constraints_mask,
      attempts,
      max_attempts,
      next_retry_at,
      last_error,
      created_at,
      started_at,
      completed_at,
      idempotency_key
    )
  }

  /**
   * Counts every uncompleted row, including running jobs and jobs that have used all their
   * attempts.
   */
  public fun countPending(): Query<Long> = Query(985396629, arrayOf("jobs"), driver, "Jobs.sq",
      "countPending", "SELECT COUNT(*) FROM jobs WHERE completed_at IS NULL") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Counts uncompleted rows of one type; the count may include jobs that are running or out of
   * attempts.
   */
  public fun countPendingByType(type: String): Query<Long> = CountPendingByTypeQuery(type) { cursor
      ->
    cursor.getLong(0)!!
  }

  /**
   * Counts every row, whatever its state.
   */
  public fun countAllJobs(): Query<Long> = Query(755531157, arrayOf("jobs"), driver, "Jobs.sq",
      "countAllJobs", "SELECT COUNT(*) FROM jobs") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Columns not named in the INSERT (attempts, last_error, started_at, completed_at) get the
   * table's defaults.
   */
  public fun insert(
    type: String,
    payload: ByteArray,
    priority: Long,
    constraints_mask: Long,
    max_attempts: Long,
    next_retry_at: Long,
    created_at: Long,
    idempotency_key: String?,
  ) {
    driver.execute(-1918782330, """
        |INSERT INTO jobs (
        |    type,
        |    payload,
        |    priority,
        |    constraints_mask,
        |    max_attempts,
        |    next_retry_at,
        |    created_at,
        |    idempotency_key
        |) VALUES (?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 8) {
          bindString(0, type)
          bindBytes(1, payload)
          bindLong(2, priority)
          bindLong(3, constraints_mask)
          bindLong(4, max_attempts)
          bindLong(5, next_retry_at)
          bindLong(6, created_at)
          bindString(7, idempotency_key)
        }
    notifyQueries(-1918782330) { emit ->
      emit("jobs")
    }
  }

  /**
   * The attempt is counted when the job starts, not when it fails. With max_attempts 3, the third
   * start sets attempts to 3, and selectNextRunnable's attempts < max_attempts then excludes the
   * job even if that run fails.
   */
  public fun markStarted(started_at: Long?, id: Long) {
    driver.execute(1082009415, "UPDATE jobs SET started_at = ?, attempts = attempts + 1 WHERE id = ?", 2) {
          bindLong(0, started_at)
          bindLong(1, id)
        }
    notifyQueries(1082009415) { emit ->
      emit("jobs")
    }
  }

  /**
   * Also clears last_error. started_at is left as it was, but completed_at alone removes the row
   * from the runnable and pending results.
   */
  public fun markCompleted(completed_at: Long?, id: Long) {
    driver.execute(1154827153, "UPDATE jobs SET completed_at = ?, last_error = NULL WHERE id = ?", 2) {
          bindLong(0, completed_at)
          bindLong(1, id)
        }
    notifyQueries(1154827153) { emit ->
      emit("jobs")
    }
  }

  /**
   * Clearing started_at makes the job runnable again once next_retry_at is at or before the time
   * passed to selectNextRunnable. attempts is not changed here because markStarted already counted
   * the run.
   */
  public fun markFailed(
    last_error: String?,
    next_retry_at: Long,
    id: Long,
  ) {
    driver.execute(-1740063561, "UPDATE jobs SET last_error = ?, next_retry_at = ?, started_at = NULL WHERE id = ?", 3) {
          bindString(0, last_error)
          bindLong(1, next_retry_at)
          bindLong(2, id)
        }
    notifyQueries(-1740063561) { emit ->
      emit("jobs")
    }
  }

  /**
   * The comparison is strict: with a cutoff of 1000, a row completed at 999 is deleted, but one
   * completed at 1000 is kept. A null cutoff compares as NULL in SQL, so no rows are deleted.
   */
  public fun deleteOldCompleted(completed_at: Long?) {
    driver.execute(-799491204, "DELETE FROM jobs WHERE completed_at IS NOT NULL AND completed_at < ?", 1) {
          bindLong(0, completed_at)
        }
    notifyQueries(-799491204) { emit ->
      emit("jobs")
    }
  }

  /**
   * A job that failed has its started_at cleared by markFailed, so it counts as queued here again
   * and can be removed between retries.
   */
  public fun deleteQueuedByIdempotencyKey(idempotency_key: String) {
    // Only a job that is neither running nor completed is removed; one already started is left to
    // finish.
    driver.execute(-73271353, "DELETE FROM jobs WHERE idempotency_key = ? AND started_at IS NULL AND completed_at IS NULL", 1) {
          bindString(0, idempotency_key)
        }
    notifyQueries(-73271353) { emit ->
      emit("jobs")
    }
  }

  /**
   * Deletes running and pending rows as well as completed ones.
   */
  public fun clearAllJobs() {
    driver.execute(-762882409, "DELETE FROM jobs", 0)
    notifyQueries(-762882409) { emit ->
      emit("jobs")
    }
  }

  /**
   * Keeps both bind values so that each re-execution triggered by a listener binds the same values
   * again.
   */
  private inner class SelectNextRunnableQuery<out T : Any>(
    public val nextRetryAt: Long,
    public val staleStartedCutoff: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering under "jobs" ties this query to the notifyQueries("jobs") call in every write
     * method, so the listener fires on any write, even one that touched no matching row.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("jobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("jobs", listener = listener)
    }

    /**
     * A started row qualifies again only when its started_at is before the cutoff, so a run that
     * never reached markCompleted or markFailed is picked up again. With a cutoff of 200, a row
     * started at 100 qualifies and one started at 250 does not. A null cutoff makes started_at <
     * NULL unknown in SQL, so only never-started rows qualify.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1961118567, """
    |SELECT jobs.id, jobs.type, jobs.payload, jobs.priority, jobs.constraints_mask, jobs.attempts, jobs.max_attempts, jobs.next_retry_at, jobs.last_error, jobs.created_at, jobs.started_at, jobs.completed_at, jobs.idempotency_key FROM jobs
    |WHERE completed_at IS NULL
    |  AND next_retry_at <= ?
    |  AND attempts < max_attempts
    |  AND (started_at IS NULL OR started_at < ?)
    |ORDER BY priority ASC, next_retry_at ASC
    |LIMIT 50
    """.trimMargin(), mapper, 2) {
      bindLong(0, nextRetryAt)
      bindLong(1, staleStartedCutoff)
    }

    override fun toString(): String = "Jobs.sq:selectNextRunnable"
  }

  /**
   * Keeps the possibly-null key that execute uses to choose between IS and =.
   */
  private inner class SelectByIdempotencyKeyQuery<out T : Any>(
    public val idempotency_key: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("jobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("jobs", listener = listener)
    }

    // A NULL key can only be matched with IS, so the statement text varies and is not cached
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(null, "SELECT id FROM jobs WHERE idempotency_key "+ (if (idempotency_key == null) "IS" else "=")+ " ?", mapper, 1) {
          bindString(0, idempotency_key)
        }

    override fun toString(): String = "Jobs.sq:selectByIdempotencyKey"
  }

  /**
   * Holds the type value that is bound on every execution.
   */
  private inner class SelectPendingByTypeQuery<out T : Any>(
    public val type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("jobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("jobs", listener = listener)
    }

    /**
     * completed_at IS NULL is the only state filter, so this query ignores retry time, attempts
     * and started_at.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1589890143, """
    |SELECT jobs.id, jobs.type, jobs.payload, jobs.priority, jobs.constraints_mask, jobs.attempts, jobs.max_attempts, jobs.next_retry_at, jobs.last_error, jobs.created_at, jobs.started_at, jobs.completed_at, jobs.idempotency_key FROM jobs WHERE completed_at IS NULL AND type = ? ORDER BY next_retry_at ASC
    """.trimMargin(), mapper, 1) {
          bindString(0, type)
        }

    override fun toString(): String = "Jobs.sq:selectPendingByType"
  }

  /**
   * Holds the type value that is bound on every execution.
   */
  private inner class SelectAllByTypeQuery<out T : Any>(
    public val type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("jobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("jobs", listener = listener)
    }

    /**
     * The type filter is the only filter, so rows in every state are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1295351913, """
    |SELECT jobs.id, jobs.type, jobs.payload, jobs.priority, jobs.constraints_mask, jobs.attempts, jobs.max_attempts, jobs.next_retry_at, jobs.last_error, jobs.created_at, jobs.started_at, jobs.completed_at, jobs.idempotency_key FROM jobs WHERE type = ? ORDER BY id ASC
    """.trimMargin(), mapper, 1) {
          bindString(0, type)
        }

    override fun toString(): String = "Jobs.sq:selectAllByType"
  }

  /**
   * Holds the type value that is bound on every execution.
   */
  private inner class CountPendingByTypeQuery<out T : Any>(
    public val type: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("jobs", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("jobs", listener = listener)
    }

    /**
     * Uses the same filter as SelectPendingByTypeQuery, so the count equals the number of rows
     * that query returns for the same type.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1700681178, """
    |SELECT COUNT(*) FROM jobs WHERE completed_at IS NULL AND type = ?
    """.trimMargin(), mapper, 1) {
          bindString(0, type)
        }

    override fun toString(): String = "Jobs.sq:countPendingByType"
  }
}
