/*
 * Runs the same newest-first, limited cached_posts SELECT as ObserveAllPostsQuery, under its own
 * statement identifier and binder code, and registers listeners on cached_posts.
 */
package app.cache.queries

import app.chat.media.LambdaDispatcher
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor

class SelectAllPostsQuery(
    val queries: CacheQueries,
    val limit: Long,
    mapper: ReactionAction,
) : Query<Any>(mapper) {
    /**
     * Listeners are registered through the shared driver by table name, so removeListener must
     * receive the same listener to undo the registration.
     */
    override fun addListener(listener: Listener) {
        queries.driver.addListener("cached_posts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
        queries.driver.removeListener("cached_posts", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
        // One placeholder, the LIMIT, is declared, and the binder is a LambdaDispatcher built from
        // code 13 and this query.
        return queries.driver.executeQuery(
            1638324366,
            """
    |SELECT cached_posts.id, cached_posts.title, cached_posts.body, cached_posts.author_name, cached_posts.author_role, cached_posts.author_avatar_url, cached_posts.media_urls, cached_posts.pinned, cached_posts.is_methodology_block, cached_posts.likes_count, cached_posts.comments_count, cached_posts.is_liked, cached_posts.published_at, cached_posts.cached_at FROM cached_posts ORDER BY published_at DESC LIMIT ?
    """.trimMargin(),
            mapper,
            1,
            LambdaDispatcher(
                13,
                this@SelectAllPostsQuery
            )
        )
    }

    override fun toString(): String = "LumenDb.sq:selectAllPosts"
}
