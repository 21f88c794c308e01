/*
 * Adapts values passed to a FlowCollector using a mode fixed at construction, so one class serves
 * several filtering and mapping steps.
 */
package app.chat

import app.chat.ws.MessageEvent
import app.chat.ws.TypingEvent
import app.datastore.DataResult
import app.datastore.Empty
import app.datastore.FailureResult
import app.datastore.Loading
import app.datastore.SuccessResult
import app.domain.TypingUser
import kotlinx.coroutines.flow.FlowCollector

// Filters or maps each value by mode before handing it to the downstream collector.
class TransformingCollector(
    private val downstream: FlowCollector<Any>,
    private val mode: Int
) : FlowCollector<Any> {
    override suspend fun emit(value: Any) {
        // Modes 0 and 2 drop values of other types. Modes 1 and 3 cast without checking, so a
        // wrong type throws ClassCastException.
        when (mode) {
            0 -> { if (value is MessageEvent) downstream.emit(value) }
            1 -> {
                // A failure rethrows its error into the collecting coroutine. Empty or Loading
                // raise an IllegalStateException.
                when (val state = value as DataResult) {
                    is FailureResult -> throw state.error
                    is SuccessResult -> downstream.emit(state.value)
                    is Empty, is Loading -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
            }
            2 -> { if (value is TypingEvent) downstream.emit(value) }
            // Each user is copied into a TypingUser keeping only its id and display name, and the
            // whole list is emitted at once.
            3 -> {
                val users = (value as TypingEvent).users.map { TypingUser(it.userId, it.displayName) }
                downstream.emit(users)
            }
            else -> { if ((value as Number).toInt() > 0) downstream.emit(value) }
        }
    }
}
