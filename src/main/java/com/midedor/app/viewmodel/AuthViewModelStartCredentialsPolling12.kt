package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.PendingCredentials
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits no fallback value, so collectors just see the flow complete.
 */
private class AuthViewModelStartCredentialsPolling12 {
    // Polling errors are ignored; the flow just stops.
    suspend operator fun invoke(collector: FlowCollector<PendingCredentials>, e: Throwable) {}
}
