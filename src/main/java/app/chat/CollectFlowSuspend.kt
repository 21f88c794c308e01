/*
 * Suspends while collecting the holder's flow, giving each value to a ValueCollector built around
 * sink.
 */
package app.chat

internal suspend fun collectFlow(flowHolder: StateFlowHolder, sink: AuthViewModel) {
    flowHolder.flow.collect(ValueCollector(sink))
}
