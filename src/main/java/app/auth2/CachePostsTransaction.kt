/*
 * Runs inside a SQLDelight transaction to store a batch of posts in the cached_posts table,
 * optionally pruning old rows first. Because the prune statements and the cachePost calls all run
 * in this one block, they commit or roll back together. The deletes run before the inserts, so
 * posts cached here are never removed by the prune.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.auth2

import app.cash.sqldelight.TransactionWithoutReturn
import app.cache.queries.IdListBinder
import app.cache.queries.TableListenerEmitter
import com.midedor.shared.domain.model.Post
import kotlin.jvm.functions.Function1

class CachePostsTransaction(
    private val replaceAll: Boolean,
    private val posts: ArrayList<Post>,
    private val cache: FeedRepository
) : Function1<TransactionWithoutReturn, Unit> {
    override fun invoke(transaction: TransactionWithoutReturn) {
        // When replacing, cached posts missing from the new list are removed first.
        if (replaceAll) {
            val ids = posts.map { it.id }
            val queries = cache.database.cachedPostQueries
            // With no ids there is nothing to keep, so every row is deleted without a NOT IN
            // clause; replaceAll with zero posts therefore empties the table.
            if (ids.isEmpty()) {
                queries.driver.execute(872073055, "DELETE FROM cached_posts", 0)
                queries.notifyQueries(872073055, TableListenerEmitter(12))
            } else {
                // The placeholder group has ids.size slots, which matches the parameter count
                // passed to execute. IdListBinder fills those slots from ids, so three posts give
                // a three-slot group.
                val arguments = queries.createArguments(ids.size)
                queries.driver.execute(
                    null,
                    "DELETE FROM cached_posts WHERE id NOT IN $arguments",
                    ids.size,
                    IdListBinder(ids, 0)
                )
                queries.notifyQueries(2123870224, TableListenerEmitter(10))
            }
        }
        // Every post is cached in list order, whether or not pruning ran.
        for (item in posts) {
            cache.cachePost(item)
        }
    }
}
