/*
 * Exposes WebSocket events as lists of typing users, mapping lazily each time a collector
 * subscribes.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.domain.repository.TypingUser
import com.midedor.shared.wire.ws.WebSocketEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps the upstream typing-update events to lists of [TypingUser].
 */
class ObserveTypingMapFlow(
    private val upstream: Flow<WebSocketEvent>,
) : Flow<List<TypingUser>> {
    override suspend fun collect(collector: FlowCollector<List<TypingUser>>) {
        // Wraps the caller's collector per collect call, so each upstream event becomes one
        // emitted list.
        upstream.collect(ObserveTypingMapCollector(collector))
    }
}
