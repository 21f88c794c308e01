/*
 * Broadcasts auth failure reasons to collectors of events without suspending the caller.
 */
package com.midedor.app.viewmodel

import com.midedor.shared.domain.model.AuthFailureReason

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class AuthFailureBus {
    /**
     * No replay, so reasons emitted while nothing is collecting are not delivered later.
     */
    private val _events = MutableSharedFlow<AuthFailureReason>(extraBufferCapacity = 8)
    val events: SharedFlow<AuthFailureReason> = _events.asSharedFlow()

    fun emit(reason: AuthFailureReason) {
        _events.tryEmit(reason)
    }
}
