/*
 * Holds the database and hands its query object to callers.
 */
package app.cache

import app.cache.queries.CacheQueries
import app.cache2.AppDatabase

internal class Cache(
    internal val database: AppDatabase,
) {
  fun getQueries(): CacheQueries = database.queries
}
