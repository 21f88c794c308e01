package com.midedor.app.viewmodel

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Tells subscribers (the chat list) that a push message has arrived, so they refresh at once.
 */
class PushReceivedBus {
    private val _events = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val events: SharedFlow<Unit> = _events.asSharedFlow()
    /** Never suspends; dropped when nobody subscribes or eight are already pending. */
    fun emit() { _events.tryEmit(Unit) }
}
