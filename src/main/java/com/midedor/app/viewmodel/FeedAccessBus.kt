/*
 * Broadcasts feed-access check results to current collectors as a hot flow; late subscribers get
 * no replay of earlier values.
 */
package com.midedor.app.viewmodel

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Рассылает подписчикам результат проверки доступа к ленте.
 */
class FeedAccessBus {
    private val _events = MutableSharedFlow<Boolean>(extraBufferCapacity = 8)
    val events: SharedFlow<Boolean> = _events.asSharedFlow()
    /**
     * tryEmit never suspends, so a value is lost when eight buffered values already wait for slow
     * collectors.
     */
    fun emit(feedAccess: Boolean) { _events.tryEmit(feedAccess) }
}
