/*
 * Binds a timestamp at index 0 and a post id at index 1 of a prepared statement.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlPreparedStatement

class PostTimestampBinder(
    private val variant: Int,
    private val timestamp: Long,
    private val postId: String,
) : (SqlPreparedStatement) -> Unit {
    override fun invoke(statement: SqlPreparedStatement) {
        statement.bindLong(0, timestamp)
        statement.bindString(1, postId)
    }
}
