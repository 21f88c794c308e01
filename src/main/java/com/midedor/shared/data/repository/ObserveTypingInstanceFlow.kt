/*
 * Wraps an untyped flow so that each collection passes only typing updates on to the caller's
 * collector.
 */
package com.midedor.shared.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveTypingInstanceFlow(
    private val upstream: Flow<Any?>,
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(ObserveTypingInstanceCollector(collector))
    }
}
