package com.midedor.app.viewmodel

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Канал оповещений об удалении медиа-вложений в сообщениях конкретного канала.
 * `extraBufferCapacity=16` сглаживает бурст при массовом удалении.
 */
class MediaPurgedBus {
    data class Event(
        val channelId: String,
        val messageIds: List<String>,
    )

    /**
     * No replay: an event emitted before a subscriber collects is lost.
     */
    private val _events = MutableSharedFlow<Event>(extraBufferCapacity = 16)
    val events: SharedFlow<Event> = _events.asSharedFlow()

    /** Пустой список сообщений не рассылается. */
    fun emit(channelId: String, messageIds: List<String>) {
        if (messageIds.isEmpty()) return
        /**
         * Never suspends; the event is dropped when sixteen are already pending for a slow
         * subscriber.
         */
        _events.tryEmit(Event(channelId, messageIds))
    }
}
