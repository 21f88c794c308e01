/*
 * Forwards only ProfileUpdated socket events to the wrapped downstream collector and drops every
 * other WebSocketEvent without error; the is-check smart-casts for the narrower downstream type.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.wire.ws.WebSocketEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileUpdatedFilterCollector(
    private val downstream: FlowCollector<WebSocketEvent.ProfileUpdated>,
) : FlowCollector<WebSocketEvent> {
    override suspend fun emit(value: WebSocketEvent) {
        if (value is WebSocketEvent.ProfileUpdated) {
            downstream.emit(value)
        }
    }
}
