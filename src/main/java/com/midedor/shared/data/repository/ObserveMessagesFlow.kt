/*
 * Presents a flow of cached message rows as a flow of messages. Each collect subscribes upstream
 * with a new converting collector bound to the caller's collector.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.db.Cached_messages
import com.midedor.shared.domain.model.Message

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveMessagesFlow(
    private val upstream: Flow<List<Cached_messages>>,
    private val repository: ChatRepositoryImpl,
) : Flow<List<Message>> {
    override suspend fun collect(collector: FlowCollector<List<Message>>) {
        upstream.collect(ObserveMessagesCollector(collector, repository))
    }
}
