/*
 * Binds four cache-row values to a prepared statement; which public constructor built the instance
 * decides the index order.
 */
package app.cache.queries

import app.cash.sqldelight.db.SqlPreparedStatement

class CacheRowBinder private constructor(
    private val variant: Int,
    private val version: Long,
    private val channelId: String?,
    private val userId: String?,
    private val cachedAt: String,
) : (SqlPreparedStatement) -> Unit {

    /**
     * Variant 1 puts the id in the cachedAt slot, with version 0 and no channel or user, so the
     * else branch binds 0, null, null, id.
     */
    constructor(id: String) : this(1, 0L, null, null, id)

    constructor(channelId: String, userId: String, version: Long, cachedAt: String) :
        this(0, version, channelId, userId, cachedAt)

    override fun invoke(statement: SqlPreparedStatement) {
        when (variant) {
            // Variant 0 order is channel, user, version, timestamp.
            0 -> {
                statement.bindString(0, channelId)
                statement.bindString(1, userId)
                statement.bindLong(2, version)
                statement.bindString(3, cachedAt)
            }
            else -> {
                statement.bindLong(0, version)
                statement.bindString(1, channelId)
                statement.bindString(2, userId)
                statement.bindString(3, cachedAt)
            }
        }
    }
}
