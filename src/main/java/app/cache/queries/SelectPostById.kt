/*
 * Reads one cached_posts row by id as 14 columns passed to the supplied mapper, and re-runs when
 * cached_posts is notified.
 */
package app.cache.queries

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.chat.media.LambdaDispatcher

class SelectPostById(
  private val database: AuthViewModel,
  public val postId: String,
  mapper: CursorRowMapper,
) : Query<Any>(mapper) {
  /**
   * The single placeholder is the post id. With no ORDER BY or LIMIT, the mapper sees every row
   * that shares that id.
   */
  override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
      database.driver.executeQuery(610533998, """SELECT cached_posts.id, cached_posts.title, cached_posts.body, cached_posts.author_name, cached_posts.author_role, cached_posts.author_avatar_url, cached_posts.media_urls, cached_posts.pinned, cached_posts.is_methodology_block, cached_posts.likes_count, cached_posts.comments_count, cached_posts.is_liked, cached_posts.published_at, cached_posts.cached_at FROM cached_posts WHERE id = ?""",
      mapper, 1, LambdaDispatcher(18, this)
      )

  /**
   * Keys on cached_posts, unlike the message queries in this package, so message writes do not
   * re-run it.
   */
  override fun addListener(listener: Query.Listener) {
    database.driver.addListener(arrayOf("cached_posts"), listener)
  }

  override fun removeListener(listener: Query.Listener) {
    database.driver.removeListener(arrayOf("cached_posts"), listener)
  }

  override fun toString(): String = "RosalindDb.sq:selectPostById"
}
