package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.User
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits no fallback user, so collectors just see the flow complete.
 */
private class AuthViewModelStartStatusPolling12 {
    // Polling errors are ignored; the flow just stops.
    suspend operator fun invoke(collector: FlowCollector<User>, e: Throwable) {}
}
