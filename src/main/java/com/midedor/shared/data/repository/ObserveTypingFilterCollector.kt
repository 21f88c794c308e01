/*
 * Re-emits the typing updates whose channelId equals the configured channel and drops all others.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.wire.ws.WebSocketEvent

import kotlinx.coroutines.flow.FlowCollector

/** Фильтрует [WebSocketEvent.TypingUpdate] по channelId. */
internal class ObserveTypingFilterCollector(
    private val downstream: FlowCollector<WebSocketEvent.TypingUpdate>,
    private val channelId: String,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The cast throws for null or any other type, so upstream must already carry only typing
        // updates.
        val update = value as WebSocketEvent.TypingUpdate
        if (update.channelId == channelId) downstream.emit(update)
    }
}
