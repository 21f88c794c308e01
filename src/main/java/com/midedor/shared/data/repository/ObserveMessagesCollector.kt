/*
 * Maps each emitted list of cached message rows to domain messages through the repository cache,
 * then emits the whole list downstream.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.db.Cached_messages
import com.midedor.shared.domain.model.Message

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveMessagesCollector(
    private val downstream: FlowCollector<List<Message>>,
    private val repository: ChatRepositoryImpl,
) : FlowCollector<List<Cached_messages>> {
    override suspend fun emit(value: List<Cached_messages>) {
        // Sets the shared user id only while it is still null, before any row is mapped.
        if (repository.cachedCurrentUserId == null) repository.cachedCurrentUserId = repository.tokenStorage.getUserId()
        downstream.emit(value.map { repository.cache.rowToMessage(it) })
    }
}
