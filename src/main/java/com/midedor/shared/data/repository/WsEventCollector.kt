/*
 * Dispatches each WebSocket event to the repository's event handler, then to its
 * permissions-update handling, always in that order.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.wire.ws.WebSocketEvent

import kotlinx.coroutines.flow.FlowCollector

internal class WsEventCollector(
    private val repository: ChatRepositoryImpl,
) : FlowCollector<WebSocketEvent> {
    override suspend fun emit(value: WebSocketEvent) {
        repository.wsEventHandler.handle(value)
        repository.handlePermissionsUpdatedEvent(value)
    }
}
