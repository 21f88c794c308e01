/*
 * Applies only the feedAccess value of each ProfileUpdated socket event through the view model;
 * other fields of the event are not read.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.wire.ws.WebSocketEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileUpdatedCollector(
    private val viewModel: AuthViewModel,
) : FlowCollector<WebSocketEvent.ProfileUpdated> {
    override suspend fun emit(value: WebSocketEvent.ProfileUpdated) {
        viewModel.applyProfileUpdatedFromServer(value.feedAccess)
    }
}
