/*
 * Drops null and any value that is not a typing update. Output stays typed Any?, which matches the
 * channel filter's input type.
 */
package com.midedor.shared.data.repository

import com.midedor.shared.wire.ws.WebSocketEvent

import kotlinx.coroutines.flow.FlowCollector

/** Пропускает только [WebSocketEvent.TypingUpdate]. */
internal class ObserveTypingInstanceCollector(
    private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is WebSocketEvent.TypingUpdate) downstream.emit(value)
    }
}
