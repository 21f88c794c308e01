package app.chat.ui3

import kotlinx.coroutines.flow.SharedFlow

class AmplitudeCollector(
    val source: SharedFlow<Float>,
    val samples: List<Float>,
    val listener: ChatController,
    val callback: ScrollStateHolder
) {
    // Collects for as long as the caller's coroutine lives; a shared flow never completes
    suspend fun collect() {
        // Each call builds a new SampleCollector over the same samples list.
        source.collect(SampleCollector(samples, listener, callback, 5))
    }
}
