/*
 * Writes a list of channels into the local cache in one transaction, stamped with the current
 * time; any failure is logged as "partial" and not rethrown.
 */
package app.chat

import app.cache.ChannelInsertTransaction
import kotlinx.datetime.Clock

internal class CacheChannelsPartialTask(
    private val repository: ChatListViewModel,
    private val channels: List<ChatChannelItem>,
) {
    suspend operator fun invoke() {
        try {
            val cache = repository.channelCacheRepository
            // One ISO-8601 instant string is taken per call, so every row written by it shares the
            // same timestamp.
            val cachedAt = Clock.System.now().toString()
            cache.database.transaction(body = ChannelInsertTransaction(channels, cache, cachedAt, 1))
        } catch (e: Exception) {
            repository.logCacheWriteFailure("partial", e)
        }
    }
}
