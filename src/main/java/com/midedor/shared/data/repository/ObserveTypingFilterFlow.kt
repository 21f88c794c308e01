/*
 * Narrows an untyped flow to the typing updates of one channel. Each collect wraps the caller's
 * collector in a channel filter, so upstream must hold only typing updates.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.wire.ws.WebSocketEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveTypingFilterFlow(
    private val upstream: Flow<Any?>,
    private val channelId: String,
) : Flow<WebSocketEvent.TypingUpdate> {
    override suspend fun collect(collector: FlowCollector<WebSocketEvent.TypingUpdate>) {
        upstream.collect(ObserveTypingFilterCollector(collector, channelId))
    }
}
