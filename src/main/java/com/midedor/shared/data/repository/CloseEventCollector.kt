/*
 * Sends each WebSocket event to the repository's event handler first, and only then to its
 * permissions-update handling.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.wire.ws.WebSocketEvent

import kotlinx.coroutines.flow.FlowCollector

internal class CloseEventCollector(
    private val repository: ChatRepositoryImpl,
) : FlowCollector<WebSocketEvent> {
    override suspend fun emit(value: WebSocketEvent) {
        repository.wsEventHandler.handle(value)
        repository.handlePermissionsUpdatedEvent(value)
    }
}
