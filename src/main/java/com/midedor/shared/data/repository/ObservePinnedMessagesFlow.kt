/*
 * Exposes a flow of cached pinned-message rows as a flow of messages. Each collect wraps the
 * caller's collector in a new converting collector before it subscribes upstream.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.db.Cached_messages
import com.midedor.shared.domain.model.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObservePinnedMessagesFlow(
    private val upstream: Flow<List<Cached_messages>>,
    private val repository: ChatRepositoryImpl,
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        upstream.collect(ObservePinnedMessagesCollector(collector, repository))
    }
}
