/*
 * Turns each emitted list of cached pinned-message rows into domain messages through the
 * repository cache, and emits that list downstream.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.db.Cached_messages
import com.midedor.shared.domain.model.Message

import kotlinx.coroutines.flow.FlowCollector

internal class ObservePinnedMessagesCollector(
    private val downstream: FlowCollector<List<Message>>,
    private val repository: ChatRepositoryImpl,
) : FlowCollector<List<Cached_messages>> {
    override suspend fun emit(value: List<Cached_messages>) {
        // Fetches the user id only while the shared field is still null.
        if (repository.cachedCurrentUserId == null) repository.cachedCurrentUserId = repository.tokenStorage.getUserId()
        downstream.emit(value.map { repository.cache.rowToMessage(it) })
    }
}
