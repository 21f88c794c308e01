package com.midedor.app.viewmodel

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Lightweight bus that broadcasts the ids of channels that have been read.
 */
class ChannelReadBus {
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 16)
    val events: SharedFlow<String> = _events.asSharedFlow()
    /**
     * Never suspends: ids are lost when nobody is subscribed or 16 ids already wait for a slow
     * subscriber.
     */
    fun emit(channelId: String) { _events.tryEmit(channelId) }
}
