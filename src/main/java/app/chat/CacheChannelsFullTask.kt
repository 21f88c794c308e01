/*
 * Writes a list of channels into the local cache in one database transaction, stamped with the
 * current time; any failure is logged under the label "full" and swallowed.
 */
package app.chat

import app.cache.ChannelInsertTransaction
import kotlinx.datetime.Clock

internal class CacheChannelsFullTask(
    private val repository: ChatListViewModel,
    private val channels: List<ChatChannelItem>,
) {
    suspend operator fun invoke() {
        try {
            val cache = repository.channelCacheRepository
            val cachedAt = Clock.System.now().toString()
            // The final argument 0 is the only difference from the partial task, which passes 1.
            cache.database.transaction(body = ChannelInsertTransaction(channels, cache, cachedAt, 0))
        } catch (e: Exception) {
            repository.logCacheWriteFailure("full", e)
        }
    }
}
