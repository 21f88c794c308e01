/*
 * Adapts a downstream collector of typing-user lists so it can receive raw upstream events,
 * emitting one list per event.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.domain.repository.TypingUser
import com.midedor.shared.wire.ws.WebSocketEvent

import kotlinx.coroutines.flow.FlowCollector

class ObserveTypingMapCollector<T>(
    private val collector: FlowCollector<List<TypingUser>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Expects every value to be a TypingUpdate; any other event makes this cast throw.
        val event = value as WebSocketEvent.TypingUpdate
        val list = event.users.map { user ->
            TypingUser(id = user.id, name = user.name)
        }
        collector.emit(list)
    }
}
