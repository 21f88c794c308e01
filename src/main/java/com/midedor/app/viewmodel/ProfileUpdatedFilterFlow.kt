/*
 * Narrows a WebSocketEvent flow to ProfileUpdated events: each collect call collects the upstream
 * through a new ProfileUpdatedFilterCollector, so nothing runs until something collects.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.wire.ws.WebSocketEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileUpdatedFilterFlow(
    private val upstream: Flow<WebSocketEvent>,
) : Flow<WebSocketEvent.ProfileUpdated> {
    override suspend fun collect(collector: FlowCollector<WebSocketEvent.ProfileUpdated>) {
        upstream.collect(ProfileUpdatedFilterCollector(collector))
    }
}
