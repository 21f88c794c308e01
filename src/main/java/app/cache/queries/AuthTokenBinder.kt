/*
 * Holds the seven string fields of an auth token row and, when invoked as a statement binder,
 * writes them into parameter slots 0 through 6 of a prepared statement.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlPreparedStatement

public class AuthTokenBinder(
  private val access_token: String,
  private val refresh_token: String,
  private val user_id: String,
  private val user_name: String,
  private val user_role: String,
  private val verification_status: String,
  private val updated_at: String,
) : (SqlPreparedStatement) -> Unit {
  override fun invoke(statement: SqlPreparedStatement) {
    // Slot order must match the placeholders of the SQL this binder is paired with, since every
    // value is a string and a swap would not fail.
    statement.bindString(0, access_token)
    statement.bindString(1, refresh_token)
    statement.bindString(2, user_id)
    statement.bindString(3, user_name)
    statement.bindString(4, user_role)
    statement.bindString(5, verification_status)
    statement.bindString(6, updated_at)
  }
}
