/*
 * Zeroes the cached unread count of one channel with a raw SQL update, then calls notifyQueries
 * with the same identifier that was passed to execute.
 */
package app.chat

import app.cache.queries.ModuleLambda
import app.ui.MultiPurposeLambda

class MarkChannelReadTask(private val viewModel: ChatListViewModel, private val channelId: String) {
    suspend operator fun invoke() {
        // Resets the cached unread counter; cache failures are ignored.
        try {
            val queries = viewModel.channelCacheRepository.queries
            // The 1 is the parameter count, matching the single ? that is bound from channelId.
            queries.driver.execute(
                1587418998,
                "UPDATE cached_channels SET unread_count = 0 WHERE id = ?",
                1,
                ModuleLambda(channelId, 8),
            )
            queries.notifyQueries(1587418998, MultiPurposeLambda(0))
        } catch (e: Exception) {
        }
    }
}
